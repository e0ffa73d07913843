/*
 * Gates text entry and dialog input behind two caller-supplied conditions. Field is an EditText
 * that refuses input-method edits, context-menu actions and accessibility set-text requests unless
 * the view has focus, its window has focus and the interaction supplier returns true. On API 33
 * and above, a second wrapper over the first also gates the TextAttribute overloads and
 * replaceText. builder returns an AlertDialog.Builder whose create applies watch to each dialog it
 * makes, and whose show displays the dialog only when allowed is true. watch swaps the dialog
 * window's callback for a proxy that filters focus and input events before forwarding them to the
 * original callback.
 */
package com.valbelix.inventoryworkspace;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.TextAttribute;
import android.widget.EditText;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

public final class CustomerInput {

    /**
     * The supplier is read again on every gated call, so the gate follows its current value and
     * not one captured at construction.
     */
    public static final class Field extends EditText {

        private final BooleanSupplier interaction;
        /**
         * Set only by disableAutofill and never cleared, so once set the field stays out of
         * autofill for the rest of its life.
         */
        private boolean autofillDisabled;

        public Field(Context context, BooleanSupplier interaction) {
            super(context);
            this.interaction = interaction;
        }

        /**
         * The && short-circuits, so the supplier is called last and only when both focus checks
         * pass; all three must hold for input to be accepted.
         */
        private boolean input() {
            return hasFocus() && hasWindowFocus() && interaction.getAsBoolean();
        }

        /**
         * Values pushed by the autofill framework are ignored once the flag is set.
         */
        @Override
        public void autofill(android.view.autofill.AutofillValue value) {
            if (!autofillDisabled) {
                super.autofill(value);
            }
        }

        /**
         * The flag is set before the view is marked unimportant, so the overrides below report no
         * type and no value from this call on.
         */
        public void disableAutofill() {
            autofillDisabled = true;
            setImportantForAutofill(IMPORTANT_FOR_AUTOFILL_NO);
        }

        @Override
        public int getAutofillType() {
            // AUTOFILL_TYPE_NONE tells the framework the view holds no fillable data; it pairs
            // with the null value returned below.
            return autofillDisabled ? AUTOFILL_TYPE_NONE : super.getAutofillType();
        }

        @Override
        public android.view.autofill.AutofillValue getAutofillValue() {
            return autofillDisabled ? null : super.getAutofillValue();
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo attributes) {
            // The connection comes from EditText; a null result means there is no editor
            // connection, and it is passed through unchanged.
            InputConnection inner = super.onCreateInputConnection(attributes);
            if (inner == null) {
                return null;
            }
            // The false flag makes the wrapper immutable, so its target cannot be swapped later.
            // Each override returns false, meaning the edit was refused, when input() fails, and
            // otherwise forwards to the inner connection.
            InputConnectionWrapper wrapped =
                    new InputConnectionWrapper(inner, false) {
                        @Override
                        public boolean commitText(CharSequence text, int cursor) {
                            if (!input()) {
                                return false;
                            }
                            return super.commitText(text, cursor);
                        }

                        @Override
                        public boolean deleteSurroundingText(int before, int after) {
                            if (!input()) {
                                return false;
                            }
                            return super.deleteSurroundingText(before, after);
                        }

                        @Override
                        public boolean deleteSurroundingTextInCodePoints(int before, int after) {
                            if (!input()) {
                                return false;
                            }
                            return super.deleteSurroundingTextInCodePoints(before, after);
                        }

                        @Override
                        public boolean performEditorAction(int action) {
                            if (!input()) {
                                return false;
                            }
                            return super.performEditorAction(action);
                        }

                        @Override
                        public boolean sendKeyEvent(KeyEvent event) {
                            // Only key-down events are gated; key-up events always pass, so the
                            // editor still sees the release of a key whose press it accepted.
                            if (event.getAction() == KeyEvent.ACTION_DOWN && !input()) {
                                return false;
                            }
                            return super.sendKeyEvent(event);
                        }

                        @Override
                        public boolean setComposingText(CharSequence text, int cursor) {
                            if (!input()) {
                                return false;
                            }
                            return super.setComposingText(text, cursor);
                        }
                    };
            // Modern wraps the already-gated connection, so the newer overloads are checked in
            // Modern, while the older methods pass through Modern to the first wrapper and are
            // checked there.
            return Build.VERSION.SDK_INT >= 33 ? new Modern(wrapped) : wrapped;
        }

        @Override
        public boolean onTextContextMenuItem(int item) {
            // Menu actions such as cut and paste are refused while input() is false; the false
            // result reports that the item was not handled.
            if (!input()) {
                return false;
            }
            return super.onTextContextMenuItem(item);
        }

        @Override
        public boolean performAccessibilityAction(int action, Bundle arguments) {
            // Only ACTION_SET_TEXT is gated, so accessibility services can still focus, click or
            // read the field while input is blocked.
            if (action == AccessibilityNodeInfo.ACTION_SET_TEXT && !input()) {
                return false;
            }
            return super.performAccessibilityAction(action, arguments);
        }

        /**
         * Declared as an inner class so it can call the enclosing Field's input(); its target is
         * the gated wrapper built in onCreateInputConnection.
         */
        private final class Modern extends InputConnectionWrapper {

            Modern(InputConnection target) {
                super(target, false);
            }

            @Override
            public boolean commitText(
                    CharSequence text, int cursor, TextAttribute attributes) {
                if (!input()) {
                    return false;
                }
                return super.commitText(text, cursor, attributes);
            }

            @Override
            public boolean replaceText(
                    int start,
                    int end,
                    CharSequence text,
                    int cursor,
                    TextAttribute attributes) {
                if (!input()) {
                    return false;
                }
                return super.replaceText(start, end, text, cursor, attributes);
            }

            @Override
            public boolean setComposingText(
                    CharSequence text, int cursor, TextAttribute attributes) {
                if (!input()) {
                    return false;
                }
                return super.setComposingText(text, cursor, attributes);
            }
        }
    }

    /**
     * Not instantiable; the class only holds the nested Field and static helpers.
     */
    private CustomerInput() {}

    /**
     * create is overridden so that every dialog built here gets watch, whether the caller uses
     * create or show. show is overridden so that when allowed is false a dialog is still created
     * and returned but is not displayed.
     */
    public static AlertDialog.Builder builder(
            Context context, BooleanSupplier interaction, BooleanSupplier allowed) {
        return new AlertDialog.Builder(context) {
            @Override
            public AlertDialog create() {
                AlertDialog dialog = super.create();
                // watch runs before the dialog is ever shown, so the proxy is in place before the
                // first focus or input event reaches it.
                watch(dialog, interaction, allowed);
                return dialog;
            }

            @Override
            public AlertDialog show() {
                AlertDialog dialog = create();
                // This is checked only once, when show is called; if allowed becomes false later,
                // the focus check inside watch dismisses the dialog.
                if (allowed.getAsBoolean()) {
                    dialog.show();
                }
                return dialog;
            }
        };
    }

    // Wraps the dialog's window callback: input events are swallowed while not allowed or
    // without interaction, and the dialog is dismissed if it gains focus while not allowed.
    public static void watch(
            AlertDialog dialog, BooleanSupplier interaction, BooleanSupplier allowed) {
        Window window = dialog.getWindow();
        // The current callback is captured before it is replaced, so each call the proxy does not
        // consume is forwarded to it.
        Window.Callback inner = window.getCallback();
        window.setCallback(
                (Window.Callback)
                        Proxy.newProxyInstance(
                                Window.Callback.class.getClassLoader(),
                                new Class<?>[] {Window.Callback.class},
                                (proxy, method, args) -> {
                                    // The proxy implements every Window.Callback method with this
                                    // one handler and dispatches by method name. Methods not
                                    // matched below fall through to the original callback,
                                    // including a focus change while allowed is true.
                                    String name = method.getName();
                                    // args is null only for no-argument methods; for
                                    // onWindowFocusChanged the single argument is the boxed focus
                                    // flag. A focus gain while allowed is false dismisses the
                                    // dialog and is never passed to the original callback.
                                    if ("onWindowFocusChanged".equals(name)
                                            && args != null
                                            && Boolean.TRUE.equals(args[0])
                                            && !allowed.getAsBoolean()) {
                                        dialog.dismiss();
                                        return null;
                                    }
                                    // Touch, key and shortcut events: while not allowed, all of
                                    // them are consumed by returning true from the boolean
                                    // dispatch method.
                                    boolean inputEvent =
                                            "dispatchTouchEvent".equals(name)
                                                    || "dispatchKeyEvent".equals(name)
                                                    || "dispatchKeyShortcutEvent".equals(name);
                                    if (inputEvent && !allowed.getAsBoolean()) {
                                        return true;
                                    }
                                    // This second gate applies only while allowed is true. Only
                                    // the start of a press is checked: a touch ACTION_DOWN, or a
                                    // key ACTION_DOWN in key or shortcut dispatch. That press is
                                    // consumed when the decor view's window lacks focus or
                                    // interaction is false. Moves, ups and all other methods are
                                    // forwarded.
                                    if (args != null && args.length > 0) {
                                        boolean click =
                                                ("dispatchTouchEvent".equals(name)
                                                        && args[0] instanceof MotionEvent
                                                        && ((MotionEvent) args[0])
                                                                        .getActionMasked()
                                                                == MotionEvent.ACTION_DOWN)
                                                        || ((("dispatchKeyEvent".equals(name)
                                                                        || "dispatchKeyShortcutEvent"
                                                                                .equals(name))
                                                                && args[0] instanceof KeyEvent
                                                                && ((KeyEvent) args[0])
                                                                                .getAction()
                                                                        == KeyEvent.ACTION_DOWN));
                                        if (click
                                                && (!window.getDecorView().hasWindowFocus()
                                                        || !interaction.getAsBoolean())) {
                                            return true;
                                        }
                                    }
                                    try {
                                        // Reflection wraps exceptions thrown by the original
                                        // callback. Rethrowing the cause means callers see the
                                        // same exception they would get without the proxy.
                                        return method.invoke(inner, args);
                                    } catch (InvocationTargetException error) {
                                        throw error.getCause();
                                    }
                                }));
    }
}
