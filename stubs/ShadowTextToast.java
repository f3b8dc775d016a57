// Stand-in for a device's Toast.makeText: Robolectric's toast has no view, where a device gives an app
// that targets SDK 29 the text view that Utils.getCustomToast looks up. Used through @Config(shadows = …).
package stubs;

import android.content.Context;
import android.widget.Toast;
import android.widget.ToastPresenter;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;

@Implements(Toast.class)
public class ShadowTextToast extends ShadowToast {
    @Implementation
    protected static Toast makeText(Context context, CharSequence text, int duration) {
        Toast toast = new Toast(context);
        toast.setDuration(duration);
        toast.setView(ToastPresenter.getTextToastView(context, text));
        toast.setText(text);
        return toast;
    }
}
