package uk.co.galnorio.thermaq;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ScratchCharts2Test {
    @Test
    public void ringtone() throws Exception {
        ShadowLog.stream = System.out;
        Context ctx = RuntimeEnvironment.getApplication();
        Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        System.out.println("uri " + uri);
        Ringtone r = RingtoneManager.getRingtone(ctx, uri);
        System.out.println("ringtone " + r);
        if (r != null) System.out.println("title " + r.getTitle(ctx));
    }
}
