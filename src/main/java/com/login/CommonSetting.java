package com.login;

import jp.co.evbelio.wol.activities.BladeActivity;

/**
 * 登入後的共通設定
 */
public class CommonSetting {
	// The activity a successful login starts.
	public static final Class<?> INTENT_TO_CLASS = BladeActivity.class;
}
