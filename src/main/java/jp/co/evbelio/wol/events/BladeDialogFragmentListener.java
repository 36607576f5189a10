package jp.co.evbelio.wol.events;

import java.util.EventListener;

/**
 * Receives which button the user chose in a dialog.
 */
public interface BladeDialogFragmentListener extends EventListener 
{
    /**
     * Call when the user press positive button.
     */
    public void onPositiveClick();

    /**
     * Call when the user press negative button.
     */
    public void onNegativeClick();
}
