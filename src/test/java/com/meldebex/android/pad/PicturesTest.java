/*
 * Robolectric tests for picture browsing: a series' picture categories, thumbnail grid and
 * slideshow, and the exhibition, album and model-grid chain that pages by ten. Both kinds of
 * slideshow go through the same helpers. slideshow walks the pages, the bar toggle and saving to
 * external storage. overtakenThenFailedLoad blanks the third picture's address to check a load
 * that is passed over and one that fails. The last test points the API base at an unparsable path
 * and expects each list screen to report no content.
 */
package com.meldebex.android.pad;

import static com.meldebex.android.pad.SeriesDetailTest.open;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.meldebex.android.pad.common.CommToolkit;
import com.meldebex.android.pad.common.DataSingleton;
import com.meldebex.android.pad.ui.views.CacheViewFlipper;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class PicturesTest extends StubTestBase {

	@Before
	public void data() throws Exception {
		DataSingleton.getInstance(RuntimeEnvironment.getApplication());
	}

	/**
	 * Waits until the adapter exists and no cell still shows the noimg placeholder, so every
	 * thumbnail has been fetched.
	 */
	private static void imagesLoad(final GridView gv) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				if (gv.getAdapter() == null)
					return false;
				for (int i = 0; i < gv.getAdapter().getCount(); i++) {
					ImageView iv = (ImageView) gv.getAdapter().getView(i, null, gv).findViewById(R.id.iv_car);
					if (shadowOf(iv.getDrawable()).getCreatedFromResId() == R.drawable.noimg)
						return false;
				}
				return true;
			}
		});
	}

	private static Intent clickCell(Activity a, GridView gv, int i) {
		// The cell's own view is passed as the clicked view, and its position serves as its id
		// too.
		gv.performItemClick(gv.getAdapter().getView(i, null, gv), i, i);
		return shadowOf(a).getNextStartedActivity();
	}

	/** Checks a slideshow of n pictures opened on picture 1: moves, stops at the ends, bars, save. */
	private static void slideshow(final Activity a, int n, String savedName) throws Exception {
		final CacheViewFlipper vf = (CacheViewFlipper) a.findViewById(R.id.vf_pic);
		// One flipper child per picture; opened on 1, bn_last moves to 0 and stays there, then
		// bn_next walks to n-1 and stops.
		assertEquals(n, vf.getChildCount());
		showsPage(vf, 1);
		a.findViewById(R.id.bn_last).performClick();
		showsPage(vf, 0);
		a.findViewById(R.id.bn_last).performClick();
		showsPage(vf, 0);
		for (int i = 1; i < n; i++) {
			a.findViewById(R.id.bn_next).performClick();
			showsPage(vf, i);
		}
		a.findViewById(R.id.bn_next).performClick();
		showsPage(vf, n - 1);

		// One tap hides both bars and a second shows them again.
		tap(a);
		assertEquals(View.GONE, a.findViewById(R.id.top_bar).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.bottom_bar).getVisibility());
		tap(a);
		assertEquals(View.VISIBLE, a.findViewById(R.id.bottom_bar).getVisibility());

		a.findViewById(R.id.bn_save).performClick();
		// The file is saved under MeldeBex on external storage; the toast shows the folder with a
		// doubled slash, so the expected text carries it as well.
		File saved = new File(Environment.getExternalStorageDirectory() + "/MeldeBex/" + savedName);
		assertTrue(saved.length() > 0);
		assertEquals(a.getString(R.string.save_success) + "\n" + Environment.getExternalStorageDirectory()
				+ "/MeldeBex//" + savedName, ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Opens on picture 0 and moves on twice at once, the third picture having no address: the
	 * second picture's load is overtaken and the third shows its failure and closes the dialog.
	 */
	private static void overtakenThenFailedLoad(final Activity a) throws Exception {
		CacheViewFlipper vf = (CacheViewFlipper) a.findViewById(R.id.vf_pic);
		showsPage(vf, 0);
		a.findViewById(R.id.bn_next).performClick();
		a.findViewById(R.id.bn_next).performClick();
		// Both clicks come before any load ends; the wait is for the dialog with id 1 to close,
		// after which the failed third child has no drawable.
		waitFor(new Condition() {
			public boolean met() { return shadowOf(a).getDialogById(1) == null; }
		});
		assertEquals(a.getString(R.string.error_occured), ShadowToast.getTextOfLatestToast());
		assertNull(((ImageView) vf.getChildAt(2)).getDrawable());
	}

	private static void showsPage(final CacheViewFlipper vf, final int page) throws Exception {
		waitFor(new Condition() {
			public boolean met() {
				// A page counts as shown once the page number matches and that child has a
				// drawable.
				return vf.getPageNo() == page && ((ImageView) vf.getChildAt(page)).getDrawable() != null;
			}
		});
		// The sleep lets background work post its results, and idling runs them, so the displayed
		// child is read after they settle.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(page, vf.getDisplayedChild());
	}

	private static void tap(Activity a) {
		long t = SystemClock.uptimeMillis();
		// A down and an up at one point, 50 ms apart, make a single tap; idling 500 ms lets
		// handling posted with a delay run.
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 200, 300, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 200, 300, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void seriesPictureCategoriesOpenThumbnailsAndSlideshow() throws Exception {
		// As in the app, the picture screens follow the series detail, whose data they parse with.
		open(SeriesDetailActivity.class, new Intent().putExtra("SeriesID", 101));
		// The picture screens read the detail the series screen parsed, so they open only after it
		// is set.
		waitFor(new Condition() {
			public boolean met() { return DataSingleton.getInstance().seriesMgr.getCurrentDetail() != null; }
		});
		SeriesPicSetActivity set = open(SeriesPicSetActivity.class, new Intent().putExtra("SeriesID", 101));
		final ListView lv = (ListView) set.findViewById(R.id.lv_pic_cates);
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter().getCount() == 3; }
		});
		// Three categories with their counts; position 2 carries CateID 3.
		assertEquals(Arrays.asList("外观(6)", "内饰(4)", "细节(3)"), rows(lv, R.id.tv_brand));
		waitFor(new Condition() {
			public boolean met() {
				ImageView iv = (ImageView) lv.getAdapter().getView(2, null, lv).findViewById(R.id.iv_brand);
				return shadowOf(iv.getDrawable()).getCreatedFromResId() != R.drawable.noimg;
			}
		});
		Intent it = click(set, lv, 2);
		assertEquals(3, it.getIntExtra("CateID", 0));

		PicsGridActivity grid = open(PicsGridActivity.class, it);
		GridView gv = (GridView) grid.findViewById(R.id.gv_pics);
		imagesLoad(gv);
		assertEquals(3, gv.getAdapter().getCount());

		Intent show = clickCell(grid, gv, 1);
		assertEquals(1, show.getIntExtra("CurImg", -1));
		// Category 3 has three pictures, opened on 1; the saved file is series101_3_3.png.
		slideshow(open(SlidesShowActivity.class, show), 3, "series101_3_3.png");
		// Blanking the big-image address of the current category's third picture makes its load
		// fail.
		DataSingleton.getInstance().seriesMgr.getCurrentDetail().getCurrentPicCate().mItems.get(2).bigImg = "";
		overtakenThenFailedLoad(open(SlidesShowActivity.class, show.putExtra("CurImg", 0)));
	}

	@Test
	public void exhibitionsAlbumsAndModelsPageByTenAndShowSlides() throws Exception {
		ExhibitionActivity shows = open(ExhibitionActivity.class, new Intent());
		ListView lv = (ListView) shows.findViewById(R.id.lv_list);
		waitFor(new Condition() {
			public boolean met() { return lv.getAdapter().getCount() == 2; }
		});
		assertEquals(Arrays.asList("2012北京车展", "2011上海车展"), rows(lv, R.id.sg_tv));
		Intent albums = click(shows, lv, 0);
		assertEquals(1, albums.getIntExtra("ExhibitionID", 0));

		AlbumListActivity first = open(AlbumListActivity.class, albums);
		final ListView alv = (ListView) first.findViewById(R.id.lv_list);
		waitFor(new Condition() {
			public boolean met() { return alv.getAdapter().getCount() == 10; }
		});
		// Page 1 has no earlier page, so bn_last starts nothing; page 2, the last, holds two
		// albums.
		assertNull(press(first, R.id.bn_last));
		AlbumListActivity second = open(AlbumListActivity.class, press(first, R.id.bn_next));
		final ListView alv2 = (ListView) second.findViewById(R.id.lv_list);
		waitFor(new Condition() {
			public boolean met() { return alv2.getAdapter().getCount() == 2; }
		});
		assertEquals("北京车展新能源车馆", rows(alv2, R.id.sg_tv).get(1));
		assertNull(press(second, R.id.bn_next));
		assertEquals(1, press(second, R.id.bn_last).getIntExtra("page", 0));

		Intent models = click(first, alv, 0);
		assertEquals(1, models.getIntExtra("AlbumID", 0));
		ModelsGridActivity grid = open(ModelsGridActivity.class, models);
		GridView gv = (GridView) grid.findViewById(R.id.gv_pics);
		imagesLoad(gv);
		// Model pages hold ten; page 2 holds the remaining two.
		assertEquals(10, gv.getAdapter().getCount());
		ModelsGridActivity grid2 = open(ModelsGridActivity.class, press(grid, R.id.bn_next));
		GridView gv2 = (GridView) grid2.findViewById(R.id.gv_pics);
		imagesLoad(gv2);
		assertEquals(2, gv2.getAdapter().getCount());
		assertEquals(1, press(grid2, R.id.bn_last).getIntExtra("page", 0));

		Intent show = clickCell(grid2, gv2, 1);
		assertEquals(1, show.getIntExtra("CurImg", -1));
		slideshow(open(ModelsShowActivity.class, show), 2, "12.png");
		Intent firstPage = clickCell(grid, gv, 0);
		// The third entry of the shared image list is blanked before the first page's slideshow
		// opens, so its load fails.
		DataSingleton.getInstance().mImgList.get(2).mFullImgUrl = "";
		overtakenThenFailedLoad(open(ModelsShowActivity.class, firstPage));
	}

	@Test
	public void unparsableRepliesShowNoContent() throws Exception {
		// APIUrlPlus is static and shared by later tests, so it is restored in finally.
		String good = CommToolkit.APIUrlPlus;
		CommToolkit.APIUrlPlus = STUB + "/broken?";
		try {
			Class<?>[] screens = {ExhibitionActivity.class, AlbumListActivity.class, ModelsGridActivity.class};
			Activity a = null;
			for (Class<?> screen : screens) {
				// The alert from the screen before is remembered, so only a new no-content alert
				// ends the wait.
				final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
				// One intent carries every extra any of the three screens reads.
				a = open(screen.asSubclass(Activity.class), new Intent().putExtra("ExhibitionID", 1).putExtra("AlbumID", 1).putExtra("page", 1));
				waitFor(new Condition() {
					public boolean met() {
						AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
						return d != before && RuntimeEnvironment.getApplication().getString(R.string.error_no_content)
								.equals(String.valueOf(shadowOf(d).getMessage()));
					}
				});
			}
			// The models grid, with no page loaded, has no next page.
			assertNull(press(a, R.id.bn_next));
		} finally {
			CommToolkit.APIUrlPlus = good;
		}
	}
}
