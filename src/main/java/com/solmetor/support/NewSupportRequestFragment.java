package com.solmetor.support;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import com.solmetor.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link NewSupportRequestFragment.Companion#newInstance} factory method to
 * create an instance of this fragment.
 */
public final class NewSupportRequestFragment extends Fragment {
    
    
    public NewSupportRequestFragment() {
    
    }
    
    public static final NewSupportRequestFragment.Companion Companion = new NewSupportRequestFragment.Companion(null);
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A null inflater fails fast here with a Kotlin null-check exception instead of failing
        // later inside inflate.
        Intrinsics.checkParameterIsNotNull(inflater, "inflater");
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_new_support_request, container, false);
    }
    
    /**
     * Factory for creating instances of this fragment.
     */
    public static final class Companion {
        /**
         * Always attaches an empty arguments Bundle, so getArguments() is non-null for fragments
         * made here.
         */
        public final NewSupportRequestFragment newInstance() {
            NewSupportRequestFragment fragment = new NewSupportRequestFragment();
            Bundle arguments = new Bundle();
            fragment.setArguments(arguments);
            return fragment;
        }
        
        private Companion() { }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    
    }
}
