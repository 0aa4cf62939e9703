package host;

import android.content.ContentProvider;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.core.content.FileProvider;

import com.tsp.smartbox.SmartBoxApplication;

import java.lang.reflect.Field;
import java.util.Map;

import org.robolectric.Robolectric;

/**
 * The host's part of starting the app (robolectric.properties names it): Android creates the content
 * providers that the manifest declares (FileProvider, Picasso's) before Application.onCreate; Robolectric
 * does not, so this does it, then starts SmartBoxApplication as it is. Android starts the app in a new process, while
 * Robolectric keeps the classes of the tests before, with FileProvider's cache of the folders that they had: this empties it.
 */
public class HostApplication extends SmartBoxApplication {

    @Override
    @SuppressWarnings("unchecked")
    public void onCreate() {
        try {
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
            for (ProviderInfo provider : getPackageManager().getPackageInfo(getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.buildContentProvider((Class<ContentProvider>) Class.forName(provider.name)).create(provider);
            }
        } catch (PackageManager.NameNotFoundException | ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }
}
