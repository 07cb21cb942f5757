/*
 * Checks two custom views under Robolectric: measure builds an AspectRatioImageView from
 * attributes with a 2:1 drawable inside a FrameLayout ancestor and measures it against a 300
 * AT_MOST width and a 300 EXACTLY height, and the second test attaches a DetachingRecyclerView to
 * the activity's window and expects removal to clear its adapter.
 */
package com.solleLio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.widget.FrameLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewPartsTest {

	/**
	 * JUnit creates a new instance for each test method, so each test gets its own freshly set-up
	 * activity.
	 */
	private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

	/** A 200x100 drawable measured in a 300x300 spec with the given attributes. */
	private AspectRatioImageView measure(String mode, String widthRatio, int ancestorWidth) {
		Robolectric.AttributeSetBuilder attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectRatioMode, mode);
		if (widthRatio != null) {
			// The parent id names the same id the ancestor receives below, so ratioParentId points
			// at that FrameLayout.
			attrs.addAttribute(R.attr.widthRatio, widthRatio).addAttribute(R.attr.ratioParentId, "@+id/recycler");
		}
		AttributeSet set = attrs.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, set);
		// ColorDrawable reports no intrinsic size of its own, so these overrides give the view a
		// 200 by 100, that is 2:1, image to scale by.
		ColorDrawable drawable = new ColorDrawable() {
			@Override public int getIntrinsicWidth() { return 200; }
			@Override public int getIntrinsicHeight() { return 100; }
		};
		view.setImageDrawable(drawable);
		FrameLayout ancestor = new FrameLayout(activity);
		ancestor.setId(R.id.recycler);
		ancestor.addView(view);
		// The ancestor is never measured or laid out, so its width reaches the view only through
		// these layout params.
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(ancestorWidth, 300));
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.AT_MOST), spec);
		return view;
	}

	@Test
	public void aspectRatioImageViewSizesByItsRules() {
		AspectRatioImageView byWidth = measure("width", null, 0);
		// A width of 300 from the spec at 2:1 gives a height of 300 * 100 / 200 = 150.
		assertEquals(150, byWidth.getMeasuredHeight());
		AspectRatioImageView byHeight = measure("height", null, 0);
		// A height of 300 at 2:1 gives a width of 300 * 200 / 100 = 600, which the test expects
		// even though the width spec is AT_MOST 300.
		assertEquals(600, byHeight.getMeasuredWidth());
		AspectRatioImageView both = measure("width|height", null, 0);
		assertEquals(300, both.getMeasuredWidth());
		assertEquals(150, both.getMeasuredHeight());
		// The ancestor cap: half of a 400 wide ancestor leaves 200 of the 300.
		AspectRatioImageView capped = measure("width|height", "0.5", 400);
		assertEquals(200, capped.getMeasuredWidth());
		assertEquals(100, capped.getMeasuredHeight());
	}

	@Test
	public void detachingRecyclerViewLetsGoOfItsAdapter() {
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		recycler.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
			@Override public RecyclerView.ViewHolder onCreateViewHolder(android.view.ViewGroup p, int t) {
				return new RecyclerView.ViewHolder(new View(activity)) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder h, int p) { }
			@Override public int getItemCount() { return 1; }
		});
		// setContentView attaches the recycler to the activity's window, so removing it from its
		// parent below also detaches it from the window.
		activity.setContentView(recycler);
		((FrameLayout) recycler.getParent()).removeView(recycler);
		assertNull(recycler.getAdapter());
	}
}
