/*
 * A clickable frame that shows one child view per connection state and sends clicks to a handler
 * for the current state. setConnectionState maps device connection states onto button states.
 * setButtonState looks up the entry for that state in a single static table shared by all buttons,
 * keeps it, and passes the entry's child view to Util.showChildView. A click runs the kept entry's
 * handler with the current delegate: connected and disconnected forward to the delegate, three
 * other states open a dialog, and the two in-progress states ignore clicks.
 */
package uk.co.galnorio.thermaq;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.support.v7.app.AlertDialog;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import uk.co.galnorio.thermalib.Device;

public class ConnectButton extends FrameLayout {
    private static final String TAG = "ConnectButton";

    /**
     * DISALLOWED has no case in setConnectionState, so it is only reached by calling
     * setButtonState directly.
     */
    enum State { CONNECTED, CONNECTING, DISCONNECTED, DISCONNECTING, UNSUPPORTED, UNAVAILABLE, DISALLOWED }

    /**
     * Built once, by whichever button is created first, then read by every button.
     */
    private static StateControl[] StateControlMap;

    private State mButtonState = State.DISCONNECTED;
    /**
     * Null until the first setButtonState call finds an entry, so clicks before then do nothing.
     */
    private StateControl mStateControl;
    private Delegate mDelegate;
    private View mStateView;

    public ConnectButton(Context context) {
        super(context);
        init(context);
    }

    public ConnectButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @TargetApi(21)
    public ConnectButton(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    private void init(Context context) {
        inflate(context, R.layout.connect_button, this);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both checks are needed, because the CONNECTING and DISCONNECTING entries have no
                // handler.
                if (mStateControl != null && mStateControl.clickHandler != null) {
                    mStateControl.clickHandler.onClick(ConnectButton.this, mDelegate);
                }
            }
        });

        initStateControlMap(getResources());
    }

    /**
     * Static, so the handlers made here hold no reference to the first button or its activity.
     */
    private static synchronized void initStateControlMap(Resources res) {
        // The lock together with this null check builds the table only once, even if several
        // buttons initialise at the same time.
        if (StateControlMap == null) {
            StateControlMap = new StateControl[] {
                    StateControl.make(res, State.CONNECTED, R.id.connected, new ClickHandler() {
                        @Override
                        void onClick(ConnectButton button, Delegate delegate) {
                            callDelegate(button, delegate);
                        }
                    }),
                    StateControl.make(res, State.DISCONNECTED, R.id.unconnected, new ClickHandler() {
                        @Override
                        void onClick(ConnectButton button, Delegate delegate) {
                            callDelegate(button, delegate);
                        }
                    }),
                    StateControl.make(res, State.UNSUPPORTED, R.id.unsupported, new ClickHandler() {
                        @Override
                        void onClick(ConnectButton button, Delegate delegate) {
                            dialog_unsupported(button.getContext());
                        }
                    }),
                    StateControl.make(res, State.UNAVAILABLE, R.id.unavailable, new ClickHandler() {
                        @Override
                        void onClick(ConnectButton button, Delegate delegate) {
                            dialog_unavailable(delegate, button.getContext());
                        }
                    }),
                    StateControl.make(res, State.DISALLOWED, R.id.disallowed, new ClickHandler() {
                        @Override
                        void onClick(ConnectButton button, Delegate delegate) {
                            dialog_disallowed(button.getContext());
                        }
                    }),
                    StateControl.make(res, State.CONNECTING, R.id.connecting, null),
                    StateControl.make(res, State.DISCONNECTING, R.id.disconnecting, null),
            };
        }
    }


    /**
     * The message resource id comes from the delegate, so this handler expects a delegate to be
     * set.
     */
    private static void dialog_unavailable(ConnectButton.Delegate delegate, Context context) {
        new AlertDialog.Builder(context)
                .setMessage(delegate.getUnavailableDialogMessageRes())
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    private static void dialog_disallowed(Context context) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.disallowed_dialog)
                .setPositiveButton(android.R.string.ok, null)
                .create().show();
    }

    /**
     * Yes shows a toast and No only closes; either button dismisses the dialog.
     */
    private static void dialog_unsupported(final Context context) {
        DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Toast.makeText(context, "this will take you to the app store when the app is available.", Toast.LENGTH_LONG).show();

            }
        };
        new AlertDialog.Builder(context)
                .setMessage(R.string.update_app_prompt)
                .setPositiveButton(android.R.string.yes, onClickListener)
                .setNegativeButton(android.R.string.no, null)
                .create().show();

    }

    /**
     * With no delegate set, the click does nothing.
     */
    private static void callDelegate(ConnectButton button, Delegate delegate) {
        if (delegate != null) {
            delegate.onClick(button);
        }
    }

    void setDelegate(Delegate delegate) {
        this.mDelegate = delegate;
    }

    void setConnectionState(Device device) {
        Device.ConnectionState connectionState = device.getConnectionState();
        // Any connection state not listed here, DISCONNECTED included, shows the disconnected
        // view.
        switch (connectionState) {
            case CONNECTED:     setButtonState(State.CONNECTED);     break;
            case CONNECTING:    setButtonState(State.CONNECTING);    break;
            case DISCONNECTING: setButtonState(State.DISCONNECTING); break;
            case UNSUPPORTED:   setButtonState(State.UNSUPPORTED);   break;
            case UNAVAILABLE:   setButtonState(State.UNAVAILABLE);   break;
            default:            setButtonState(State.DISCONNECTED);  break;
        }
    }

    State getButtonState() {
        return mButtonState;
    }

    void setButtonState(State buttonState) {
        // The state is stored first in every case. With no table entry, the previous handler and
        // view stay in use; with an entry but no child of that id, the new handler is used while
        // the previous view stays shown.
        mButtonState = buttonState;
        StateControl stateControl = findStateControlForState(mButtonState);
        if (stateControl != null) {
            mStateControl = stateControl;
            View stateView = findViewById(mStateControl.viewId);
            if (stateView != null) {
                mStateView = stateView;
                Util.showChildView(this, mStateView);
            }
        }
    }

    private StateControl findStateControlForState(State buttonState) {
        StateControl ans = null;
        // Linear scan of the seven entries; returns the first entry with that state, or null.
        for (StateControl sc : StateControlMap) {
            if (sc.state == buttonState) {
                ans = sc;
                break;
            }
        }
        return ans;
    }




    /**
     * Set by the owner: onClick receives clicks made in the connected or disconnected state, and
     * the returned resource id is the message for the unavailable dialog.
     */
    interface Delegate {
        @SuppressWarnings("unused")
        void onClick(ConnectButton button);
        int getUnavailableDialogMessageRes();
    }

    /**
     * Pairs a state with the id of its child in the inflated layout and with the handler used for
     * clicks in that state; a null handler means clicks are ignored.
     */
    private static final class StateControl {
        private State state;
        private int viewId;
        private ConnectButton.ClickHandler clickHandler;

        private StateControl(State state, int viewId, ClickHandler clickHandler) {
            this.state = state;
            this.viewId = viewId;
            this.clickHandler = clickHandler;
        }

        private static StateControl make(Resources res, State state, int viewId, ClickHandler clickHandler) {
            return new StateControl(state, viewId, clickHandler);
        }
    }

    private static abstract class ClickHandler {
        abstract void onClick(ConnectButton button, Delegate delegate);
    }

}
