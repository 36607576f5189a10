/*
 * Fragment that hosts a MainMenuView inside its inflated layout and forwards menu touches to a
 * TouchMenuListener. onCreateView resets m_isInitialized, and onViewCreated then builds and
 * attaches the menu view once. A touch reaches the listener only while touches are enabled and a
 * listener is set.
 */
package jp.co.evbelio.wol.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.renvirio.wolnew.R;

import jp.co.evbelio.wol.views.MainMenuView;

public class BladeMenuFragment extends Fragment
{
	/**
	 * Reset in onCreateView and set in onViewCreated, so each inflated layout gets exactly one
	 * menu view.
	 */
	private boolean m_isInitialized = false;
	/**
	 * Button ids a TouchMenuListener may receive; the id from MainMenuView is forwarded without
	 * mapping.
	 */
	public static final int BUTTON_ID_HOME = 0; 															
	public static final int BUTTON_ID_MISSION = 1; 															
	public static final int BUTTON_ID_SUMMON = 2; 															
	public static final int BUTTON_ID_GUILD = 3; 															
	public static final int BUTTON_ID_BATTLE = 4;
	
	private boolean mIsTouchEnabled = true;
	
	public interface TouchMenuListener
	{
		public void onTouchedMenu(int buttonID);
	}
	private TouchMenuListener m_menuListener;																													
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_menu, container, false);
		// A new layout (the view made again, e.g. after a detach) gets its own menu view.
		m_isInitialized = false;

		return view;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The menu view is built and attached only once per inflated layout.
		if(!m_isInitialized)
		{
			MainMenuView menuView = new MainMenuView(view.getContext());
			LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.fragment_menu_layout);
			linearLayout.addView(menuView);
			menuView.setTouchedListener(new MainMenuView.TouchedMainMenuListener()
			{
				@Override
				public void onTouched(int buttonID)
				{
					// Touches arriving while disabled or before setMenuListener are dropped, not
					// queued.
					if(mIsTouchEnabled && m_menuListener!= null)
					m_menuListener.onTouchedMenu(buttonID);
				}
			});
			m_isInitialized = true;
		}
	}
	
	public void setMenuListener(TouchMenuListener listener)
	{
		m_menuListener = listener;
	}

	/**
	 * Takes effect from the next touch; the menu stays visible either way.
	 */
	public void onTouchEnabled(boolean isEnabled)
	{
		mIsTouchEnabled = isEnabled;
	}
}
