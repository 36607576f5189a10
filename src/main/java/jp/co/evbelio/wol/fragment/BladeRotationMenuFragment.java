/*
 * Adds a RotationMenuView, created in code, to the fragment_rotationmenu layout and forwards its
 * open or closed touch state to a TouchViewListener while touches are enabled. closeMenu and the
 * touch gate are the two controls the host uses. mRotationView is only set in onViewCreated, so
 * closeMenu needs the view to exist.
 */
package jp.co.evbelio.wol.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvirio.wolnew.R;

import jp.co.evbelio.wol.views.RotationMenuView;

public class BladeRotationMenuFragment extends Fragment {
    
    private TouchViewListener mViewListener;
    
    private RotationMenuView mRotationView;
    
    /**
     * While false, touches on the menu are dropped before they reach the listener.
     */
    private boolean mIsTouchEnabled = true;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_rotationmenu, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Each new view gets a fresh RotationMenuView, so the menu state does not survive view
        // recreation.
        mRotationView = new RotationMenuView(view.getContext());

        LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.fragment_rotationmenu_layout);
        linearLayout.addView(mRotationView);
        
        mRotationView.setTouchedListener(new RotationMenuView.TouchedRotationMenuListener() {

            @Override
            public void onTouched(boolean isOpened) {
                
                // Both gates must pass: touches enabled and a listener set.
                if (mIsTouchEnabled) {
                    if (mViewListener != null) {
                        mViewListener.openSubMenu(isOpened);    
                    }    
                }
            }
        });

    }
    
    public void setViewListener(TouchViewListener listener) {
        this.mViewListener = listener;
    }
    
    /**
     * Receives whether the rotation menu is now open, as reported by the view.
     */
    public interface TouchViewListener {
        public void openSubMenu(boolean isOpened);
    }

    /**
     * Until onViewCreated runs, mRotationView is null.
     */
    public void closeMenu() {
        mRotationView.closeMenu();
    }
    
    public void onTouchEnabled(boolean enable) {
        mIsTouchEnabled = enable;
    }
}
