/*
 * Adds a SubMenuView, built in code, to the fragment_submenu layout and passes the id of each
 * touched button to a TouchSubMenuListener while touches are enabled. The constants give twelve
 * button ids, 0 to 11. The view is attached once per inflated layout, guarded by m_isInitialized.
 * Touch gating and the listener are both read when the touch happens, so the host may set them
 * before or after the view is created.
 */
package jp.co.evbelio.wol.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvirio.wolnew.R;

import jp.co.evbelio.wol.views.SubMenuView;

public class BladeSubMenuFragment extends Fragment{
    
    /**
     * Button ids, 0 to 11, for the value delivered to onTouchedSubMenu.
     */
    public static final int BUTTON_ID_PROFILE = 0;
    public static final int BUTTON_ID_RAID = 1;
    public static final int BUTTON_ID_COLLECTION = 2;
    public static final int BUTTON_ID_RANKING = 3;
    public static final int BUTTON_ID_PARTY = 4;
    public static final int BUTTON_ID_ENHANCE = 5;
    public static final int BUTTON_ID_SELL = 6;
    public static final int BUTTON_ID_OPTION = 7;
    public static final int BUTTON_ID_FRIEND = 8;
    public static final int BUTTON_ID_ITEMS = 9;
    public static final int BUTTON_ID_SHOP = 10;
    public static final int BUTTON_ID_HELP = 11;
    
    /**
     * Receives the button id from SubMenuView unchanged.
     */
    public interface TouchSubMenuListener {
        public void onTouchedSubMenu(int id);
    }
    
    /**
     * Reset by each onCreateView, so every inflated layout gets its SubMenuView once.
     */
    private boolean m_isInitialized = false;
    private TouchSubMenuListener m_submenuListener;
    
    /**
     * While false, sub-menu touches are dropped before reaching the listener.
     */
    private boolean mIsTouchEnabled = true;
    
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_submenu, container, false);
        m_isInitialized = false;
        
        return view;
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        // Without this guard, a second call for the same layout would add another SubMenuView
        // beside the first.
        if (!m_isInitialized) {
            SubMenuView subMenuView = new SubMenuView(view.getContext());

            LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.fragment_submenu_layout);
            linearLayout.addView(subMenuView);
            
            subMenuView.setTouchedListener(new SubMenuView.TouchedSubMenuListener() {
                
                @Override
                public void onTouched(int buttonId) {
                    
                    // Both gates must pass: touches enabled and a listener set.
                    if (mIsTouchEnabled) {
                        if (m_submenuListener != null) {
                            m_submenuListener.onTouchedSubMenu(buttonId);
                        }    
                    }
                }
            });

            m_isInitialized = true;
        }

    }
    
    /**
     * May be replaced at any time; each touch reads the current listener.
     */
    public void setSubMenuListener(TouchSubMenuListener listener) {
        m_submenuListener = listener;
    }
    
    public void onTouchEnabled(boolean enable) {
        mIsTouchEnabled = enable;
    }

}
