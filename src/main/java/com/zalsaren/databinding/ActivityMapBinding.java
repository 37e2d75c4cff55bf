/*
 * Binds the map screen's layout to typed fields: inflate expands the activity_map layout and hands
 * the root to bind, which looks up six child views by ID and builds the binding only when every
 * one is found. Callers then use getRoot for the root view and the public final fields for the
 * buttons, map and text views.
 */
package com.zalsaren.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.zalsaren.R;
import com.google.android.material.button.MaterialButton;

import org.osmdroid.views.MapView;

public final class ActivityMapBinding implements ViewBinding {
    private final LinearLayout rootView;

    public final MaterialButton btnSetSdr;
    public final MaterialButton btnSetStation;
    public final MapView map;
    public final TextView mapDistance;
    public final TextView mapHint;
    public final TextView mapTitle;

    private ActivityMapBinding(
            LinearLayout rootView,
            MaterialButton btnSetSdr,
            MaterialButton btnSetStation,
            MapView map,
            TextView mapDistance,
            TextView mapHint,
            TextView mapTitle
    ) {
        this.rootView = rootView;
        this.btnSetSdr = btnSetSdr;
        this.btnSetStation = btnSetStation;
        this.map = map;
        this.mapDistance = mapDistance;
        this.mapHint = mapHint;
        this.mapTitle = mapTitle;
    }

    @NonNull
    @Override
    public LinearLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMapBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMapBinding inflate(
            @NonNull LayoutInflater inflater,
            ViewGroup parent,
            boolean attachToParent
    ) {
        // Inflating with attach false keeps the parent's layout params while leaving attachment to
        // the step below; when attachToParent is true the parent must be non-null or addView
        // fails.
        View root = inflater.inflate(R.layout.activity_map, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        // Both paths pass the inflated layout root itself to bind, never the parent.
        return bind(root);
    }

    @NonNull
    public static ActivityMapBinding bind(@NonNull View rootView) {
        // The id holds the last ID tried, so after a break it names the view that was missing.
        int id;
        // Each lookup leaves this labelled block on the first null and skips the constructor; if
        // only mapHint is absent, for example, id equals R.id.mapHint when control reaches the
        // throw.
        missingId: {
            id = R.id.btnSetSdr;
            MaterialButton btnSetSdr = ViewBindings.findChildViewById(rootView, id);
            if (btnSetSdr == null) {
                break missingId;
            }

            id = R.id.btnSetStation;
            MaterialButton btnSetStation = ViewBindings.findChildViewById(rootView, id);
            if (btnSetStation == null) {
                break missingId;
            }

            id = R.id.map;
            MapView map = ViewBindings.findChildViewById(rootView, id);
            if (map == null) {
                break missingId;
            }

            id = R.id.mapDistance;
            TextView mapDistance = ViewBindings.findChildViewById(rootView, id);
            if (mapDistance == null) {
                break missingId;
            }

            id = R.id.mapHint;
            TextView mapHint = ViewBindings.findChildViewById(rootView, id);
            if (mapHint == null) {
                break missingId;
            }

            id = R.id.mapTitle;
            TextView mapTitle = ViewBindings.findChildViewById(rootView, id);
            if (mapTitle == null) {
                break missingId;
            }

            // The cast requires the layout's root to be a LinearLayout, otherwise a
            // ClassCastException is thrown here.
            return new ActivityMapBinding(
                    (LinearLayout) rootView,
                    btnSetSdr,
                    btnSetStation,
                    map,
                    mapDistance,
                    mapHint,
                    mapTitle
            );
        }

        // The numeric ID is turned into its resource name so the exception text identifies the
        // absent view.
        String missingResource = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingResource));
    }
}
