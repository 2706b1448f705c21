/*
 * Card base class for subclasses that name their layout with @ContentView and their child views
 * with @InjectView. Every constructor calls setup, which inflates the layout, adds it as the
 * card's content and then assigns the annotated fields. In the layout editor no layout is inflated
 * and no fields are assigned.
 */
package se.talromex.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.cardview.widget.CardView;

import java.lang.reflect.Field;

import roboguice.RoboGuice;
import roboguice.inject.ContentView;
import roboguice.inject.InjectView;

public class CustomCard extends CardView {

    public CustomCard(Context context) {
        super(context);
        setup(context);
    }

    public CustomCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public CustomCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setup(context);
    }

    protected void setup(Context context) {
        if (isInEditMode())
            return;
        // getClass gives the runtime subclass, so the subclass's annotation is read.
        ContentView contentView = getClass().getAnnotation(ContentView.class);
        if (contentView != null) {
            View contentRoot = LayoutInflater.from(context).inflate(
                    contentView.value(), null);
            // The content fills the card's width and wraps its height.
            addView(contentRoot, new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        injectViews(context);
    }

    // Assigns the @InjectView fields of this class by reflection.
    private void injectViews(Context context) {
        // RoboGuice fills the non-view members first; the view fields are then assigned by id
        // below.
        RoboGuice.getInjector(context).injectMembersWithoutViews(this);
        // Only fields declared by the runtime class itself are scanned, not inherited ones. A
        // field whose id is not in the layout is set to null.
        for (Field field : getClass().getDeclaredFields()) {
            InjectView annotation = field.getAnnotation(InjectView.class);
            if (annotation != null) {
                View view = findViewById((annotation.value()));
                field.setAccessible(true);
                try {
                    // If the assignment throws, the trace is printed and the field keeps its
                    // previous value.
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
