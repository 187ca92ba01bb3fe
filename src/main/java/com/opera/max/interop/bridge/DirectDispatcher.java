/*
 * Delivers DirectOption changes to one DirectListener through a Handler, encoding DIRECT_MODE as
 * message 0 and DIRECT_ON_FREE_NETWORK as message 1. dispatch drops any pending message with the
 * same code before sending. Several changes to one option before the handler runs therefore
 * collapse into a single onOptionChanged call. cancel clears both codes so a removed listener gets
 * no late callback.
 */
package com.opera.max.interop.bridge;

import android.os.Handler;
import android.os.Message;

final class DirectDispatcher {
    final DirectModeSettings settings;
    final DirectListener listener;
    private final Handler handler;

    public DirectDispatcher(DirectModeSettings directModeSettings, DirectListener directListener) {
        settings = directModeSettings;
        listener = directListener;
        // Handler(Callback) binds to the constructing thread's Looper and throws if that thread
        // has none, so callbacks run on that thread.
        handler = new Handler(new Handler.Callback() {
            public final boolean handleMessage(Message message) {
                DirectOption directOption;
                boolean handled = true;
                switch (message.what) {
                    case 0:
                    case 1:
                        DirectDispatcher directDispatcher = DirectDispatcher.this;
                        switch (message.what) {
                            default:
                                assert message.what == 0;
                                directOption = DirectOption.DIRECT_MODE;
                                break;

                            case 1:
                                directOption = DirectOption.DIRECT_ON_FREE_NETWORK;
                                break;
                        }

                        DirectModeSettings directModeSettings = directDispatcher.settings;
                        DirectListener directListener = directDispatcher.listener;
                        directModeSettings.getOption(directOption);
                        directListener.onOptionChanged(directOption);
                        break;

                    // Returning false for other codes leaves them to the Handler's own
                    // handleMessage.
                    default:
                        handled = false;
                        break;
                }

                return handled;
            }
        });
    }

    public final void cancel() {
        handler.removeMessages(0);
        handler.removeMessages(1);
    }

    public final void dispatch(DirectOption o) {
        int i = 0;
        switch (o) {
            case DIRECT_MODE:
                i = 0;
                break;

            case DIRECT_ON_FREE_NETWORK:
                i = 1;
                break;

            // Any other value falls through with code 0, the DIRECT_MODE code.
            default:
                assert o == DirectOption.DIRECT_MODE;
                break;
        }
        handler.removeMessages(i);
        handler.sendMessage(handler.obtainMessage(i));
    }
}
