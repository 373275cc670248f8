/*
 * Stand-in for the live chat SDK's activity: the chat service is not rebuilt here, so this is a
 * plain empty activity that lets the app's chat button link.
 */
package com.zopim.android.sdk.prechat;

import android.app.Activity;

public class ZopimChatActivity extends Activity {
}
