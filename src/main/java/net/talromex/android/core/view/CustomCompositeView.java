/*
 * Base RelativeLayout that inflates the layout named by a ContentView annotation on the concrete
 * subclass and then fills in its fields, first RoboGuice members and then each InjectView field
 * with the child view of that id. All three constructors run the same setup, and in the layout
 * editor setup does nothing so the view can render without an injector.
 */
package net.talromex.android.core.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import java.lang.reflect.Field;

import roboguice.RoboGuice;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

/**
 * Composite view whose layout and views are injected from RoboGuice annotations.
 */
public class CustomCompositeView extends RelativeLayout {
	public CustomCompositeView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setup(context);
	}

	public CustomCompositeView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setup(context);
	}

	public CustomCompositeView(Context context) {
		super(context);
		setup(context);
	}

	protected void setup(Context context) {
		if (isInEditMode()) {
			return;
		}
		ContentView contentView = this.getClass().getAnnotation(ContentView.class);
		if (contentView != null) {
			int resId = contentView.value();

			// Inflated without a parent and then added at match_parent width (-1) and wrap_content
			// height (-2).
			addView(LayoutInflater.from(context).inflate(resId, null), new LayoutParams(-1, -2));
		}

		injectViews(context);
	}

	private void injectViews(Context context) {
		// Inject annotated members:
		RoboGuice.getInjector(context).injectMembersWithoutViews(this);

		// Inject views:
		Field[] fields = getClass().getDeclaredFields();
		for (Field field : fields) {
			InjectView annotation = field.getAnnotation(InjectView.class);
			if (annotation != null) {
				int viewId = annotation.value();
				View view = findViewById(viewId);

				// Needed so private fields can be written.
				field.setAccessible(true);
				try {
					field.set(this, view);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
