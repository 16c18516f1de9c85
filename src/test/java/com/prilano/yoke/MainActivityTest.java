/*
 * Robolectric tests for MainActivity's rows. Each tap copies that row's raw PDF into a shared
 * external folder when the copy is absent, then starts a view intent for it, and any failure shows
 * an error toast. Setup builds the activity and reads its static folder by reflection. Teardown
 * empties and removes that folder so each test starts without copies. A subclass swaps in raw
 * streams that fail partway to test an interrupted copy.
 */
package com.prilano.yoke;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest{
	/**
	 * Parallel arrays: index i pairs a row with the file its tap must produce, so both must keep
	 * the same order.
	 */
	private static final int[] rowIDs = {R.id.clubInABoxContainer, R.id.skitBookContainer, R.id.gameBookContainer, R.id.statementOfCommitmentContainer, R.id.talkScheduleContainer, R.id.talkBookContainer, R.id.kidUnderConstructionContainer};
	private static final String[] fileNames = {"clubinabox.pdf", "skitbook.pdf", "gamebook.pdf", "statementofcommitment.pdf", "talkschedule.pdf", "talkbook.pdf", "kidunderconstruction.pdf"};
	
	/**
	 * The Yoke folder that MainActivity fixed when it loaded, which every later test shares.
	 */
	private File yokeDirectory;
	private MainActivity activity;
	
	@Before
	public void startMainActivity() throws Exception{
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The field is static, hence get(null); it is read after setup so it already holds the
		// folder.
		final Field field = MainActivity.class.getDeclaredField("externalDirectory");
		field.setAccessible(true);
		yokeDirectory = (File) field.get(null);
	}
	
	@After
	public void clearYokeDirectory(){
		// listFiles returns null when the folder is missing or is a plain file, as one test leaves
		// it; the final delete then removes that file instead.
		final File[] files = yokeDirectory.listFiles();
		if(files != null){
			for(final File file : files){
				file.delete();
			}
		}
		yokeDirectory.delete();
	}
	
	@Test
	public void startsWithTitleAndAllRows(){
		assertEquals("Resources", activity.getSupportActionBar().getTitle());
		for(final int rowID : rowIDs){
			assertNotNull(activity.findViewById(rowID));
		}
	}
	
	@Test
	public void firstTapCopiesEachRowsOwnPdfAndViewsIt() throws Exception{
		for(int i = 0; i < rowIDs.length; i++){
			activity.findViewById(rowIDs[i]).performClick();
			final File file = new File(yokeDirectory, fileNames[i]);
			// The expected bytes come from the source file under src/main/res/raw, a path relative
			// to the test's working directory.
			assertArrayEquals(fileNames[i], Files.readAllBytes(Paths.get("src/main/res/raw", fileNames[i])), Files.readAllBytes(file.toPath()));
			assertViewed(file);
		}
	}
	
	@Test
	public void tapOnCopiedFileViewsItUnchanged() throws Exception{
		final File file = new File(yokeDirectory, "skitbook.pdf");
		final byte[] otherBytes = {1, 2, 3};
		// The folder may not exist before any tap, so it is made before writing the fake copy.
		yokeDirectory.mkdirs();
		Files.write(file.toPath(), otherBytes);
		activity.findViewById(R.id.skitBookContainer).performClick();
		assertArrayEquals(otherBytes, Files.readAllBytes(file.toPath()));
		assertViewed(file);
		
		// With activity checking on, startActivity fails when nothing resolves the intent, so the
		// second tap reaches the error path and must end in the toast.
		shadowOf(activity.getApplication()).checkActivities(true);
		activity.findViewById(R.id.skitBookContainer).performClick();
		assertEquals("There was an error opening the file", ShadowToast.getTextOfLatestToast());
	}
	
	@Test
	public void failedCopyShowsErrorToastAndViewsNothing() throws Exception{
		// A plain file at the folder's path leaves the copy no place to write gamebook.pdf.
		yokeDirectory.getParentFile().mkdirs();
		assertTrue(yokeDirectory.createNewFile());
		activity.findViewById(R.id.gameBookContainer).performClick();
		assertEquals("There was an error opening the file", ShadowToast.getTextOfLatestToast());
		// Null here means no view intent was started after the failure.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
	
	@Test
	public void copyBrokenMidwayLeavesNoFile(){
		final BrokenCopyActivity brokenActivity = Robolectric.buildActivity(BrokenCopyActivity.class).setup().get();
		// Set only after setup, so building the activity uses the real resources.
		brokenActivity.breakReads = true;
		brokenActivity.findViewById(R.id.talkBookContainer).performClick();
		assertEquals("There was an error opening the file", ShadowToast.getTextOfLatestToast());
		// A copy cut off after 1024 bytes must not leave a partial PDF behind.
		assertFalse(new File(yokeDirectory, "talkbook.pdf").exists());
	}
	
	private void assertViewed(final File file){
		// getNextStartedActivity consumes the intent, so each call checks the next start in order.
		final Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("application/pdf", intent.getType());
		assertEquals(Uri.fromFile(file), intent.getData());
	}
	
	/**
	 * MainActivity whose raw resources break after 1024 bytes, as a copy that fails midway.
	 */
	public static class BrokenCopyActivity extends MainActivity{
		/**
		 * False by default, so getResources returns the real resources until a test turns this on.
		 */
		private boolean breakReads;
		
		@Override
		public Resources getResources(){
			final Resources resources = super.getResources();
			// The wrapper reuses the real assets, metrics and configuration and overrides only how
			// raw resources are opened.
			return !breakReads ? resources : new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()){
				@Override
				public InputStream openRawResource(final int id){
					// A pipe that is not connected throws on its first read.
					return new SequenceInputStream(new ByteArrayInputStream(new byte[1024]), new PipedInputStream());
				}
			};
		}
	}
}
