/*
 * Shows a list of resource rows and, when one is tapped, opens the matching bundled PDF in an
 * external viewer. onCreate finds the rows through initializeGUIObjects and gives each row a
 * listener that passes its file name and raw resource ID to openFileIfExists. If the PDF is not
 * yet in the Yoke folder on external storage, copyFileFromAssets first writes it there from the
 * raw resource and then calls openFileIfExists again, which now finds the file and opens it. The
 * row views and the target folder are held in static fields.
 */
package com.prilano.yoke;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class MainActivity extends ActionBarActivity{
	/**
	 * These static references are set again by initializeGUIObjects on every onCreate, so they
	 * point at the views of the most recent activity instance.
	 */
	private static RelativeLayout clubInABoxContainer;
	private static RelativeLayout skitBookContainer;
	private static RelativeLayout gameBookContainer;
	private static RelativeLayout statementOfCommitmentContainer;
	private static RelativeLayout talkScheduleContainer;
	private static RelativeLayout talkBookContainer;
	private static RelativeLayout kidUnderConstructionContainer;
	
	private static final String clubInABoxFileName = "clubinabox.pdf";
	private static final String skitBookFileName = "skitbook.pdf";
	private static final String gameBookFileName = "gamebook.pdf";
	private static final String statementOfCommitmentFileName = "statementofcommitment.pdf";
	private static final String talkScheduleFileName = "talkschedule.pdf";
	private static final String talkBookFileName = "talkbook.pdf";
	private static final String kidUnderConstructionFileName = "kidunderconstruction.pdf";
	/**
	 * Worked out once, when the class loads: the external storage root followed by a "Yoke"
	 * subfolder.
	 */
	private static final File externalDirectory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Yoke");
	
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		
		getSupportActionBar().setTitle("Resources");
		// Must run before the listeners below are attached, because until then the container
		// fields can be null.
		initializeGUIObjects();
		
		clubInABoxContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				openFileIfExists(clubInABoxFileName, R.raw.clubinabox);
			}
		});
		
		skitBookContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				openFileIfExists(skitBookFileName, R.raw.skitbook);
			}
		});
		
		gameBookContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				openFileIfExists(gameBookFileName, R.raw.gamebook);
			}
		});
		
		statementOfCommitmentContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				openFileIfExists(statementOfCommitmentFileName, R.raw.statementofcommitment);
			}
		});
		
		talkScheduleContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				openFileIfExists(talkScheduleFileName, R.raw.talkschedule);
			}
		});
		
		talkBookContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				openFileIfExists(talkBookFileName, R.raw.talkbook);
			}
		});
		
		kidUnderConstructionContainer.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(final View v){
				openFileIfExists(kidUnderConstructionFileName, R.raw.kidunderconstruction);
			}
		});
	}
	
	private void initializeGUIObjects(){
		clubInABoxContainer = (RelativeLayout) findViewById(R.id.clubInABoxContainer);
		skitBookContainer = (RelativeLayout) findViewById(R.id.skitBookContainer);
		gameBookContainer = (RelativeLayout) findViewById(R.id.gameBookContainer);
		statementOfCommitmentContainer = (RelativeLayout) findViewById(R.id.statementOfCommitmentContainer);
		talkScheduleContainer = (RelativeLayout) findViewById(R.id.talkScheduleContainer);
		talkBookContainer = (RelativeLayout) findViewById(R.id.talkBookContainer);
		kidUnderConstructionContainer = (RelativeLayout) findViewById(R.id.kidUnderConstructionContainer);
	}
	
	/**
	 * resID is used only when the file is missing and has to be copied; the file name alone
	 * decides which PDF is opened.
	 */
	private void openFileIfExists(final String fileName, final int resID){
		// The result of mkdirs is ignored; if the folder cannot be made, the file is missing, and
		// the copy then fails and shows the error toast.
		if(!externalDirectory.exists()){
			externalDirectory.mkdirs();
		}
		
		// Builds the same path that copyFileFromAssets writes to with new File(externalDirectory,
		// fileName).
		final File file = new File(externalDirectory + File.separator + fileName);
		if(file.exists()){ //If the file exists in the external dir, open it...
			final Intent intent = new Intent(Intent.ACTION_VIEW);
			// With no app to view PDFs, the error toast shows here. When reached from
			// copyFileFromAssets, any other exception thrown here is caught there and shown as it.
			intent.setDataAndType(Uri.fromFile(file), "application/pdf");
			try{
				startActivity(intent);
			}catch(final ActivityNotFoundException e){
				Toast.makeText(getApplicationContext(), "There was an error opening the file", Toast.LENGTH_SHORT).show();
			}
		}else if(!file.exists()){ //If the file does not exist in the external dir, copy it from the raw resources, then open it
			copyFileFromAssets(fileName, resID);
		}
	}
	
	/**
	 * Writes the raw resource resID to externalDirectory under fileName, replacing any existing
	 * file of that name, then opens it.
	 */
	private void copyFileFromAssets(final String fileName, final int resID){
		InputStream is = null;
		FileOutputStream fos = null;
		
		try{
			is = getResources().openRawResource(resID);
			final File outputFile = new File(externalDirectory, fileName);
			fos = new FileOutputStream(outputFile);
			// Copies in chunks of up to 1024 bytes; a 2500-byte PDF is written as 1024, 1024 and
			// 452 bytes before read returns -1.
			final byte[] buf = new byte[1024];
			int len;
			while((len = is.read(buf)) != -1){
				fos.write(buf, 0, len);
			}
			// The file now exists, so this call takes the open branch and does not copy again.
			openFileIfExists(fileName, resID); //After we're done copying the file, go ahead and open it
		}catch(final Exception e){
			new File(externalDirectory, fileName).delete(); //A part-copied file would be opened as it is on every later tap
			Toast.makeText(getApplicationContext(), "There was an error opening the file", Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}finally{
			// Either stream can still be null here, for example when openRawResource throws before
			// anything is assigned.
			if(is != null){
				try{
					is.close();
				}catch(final Exception e){
					e.printStackTrace();
				}
			}
			
			if(fos != null){
				try{
					fos.close();
				}catch(final Exception e){
					e.printStackTrace();
				}
			}
		}
	}
}
