package host;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import com.tsp.smartbox.SmartBoxApplication;

import org.robolectric.Robolectric;

/**
 * The host's part of starting the app (robolectric.properties names it): Android creates the content
 * providers that the manifest declares (FileProvider, Picasso's) before Application.onCreate; Robolectric
 * does not, so this does it, then starts SmartBoxApplication as it is.
 */
public class HostApplication extends SmartBoxApplication {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
