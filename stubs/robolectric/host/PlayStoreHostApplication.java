/*
 * Host wiring for Robolectric: the application of a device that has the Play Store's billing
 * service installed, so that AskaActivity's own bind finds and reaches it.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.android.vending.billing.InAppBillingService;

public class PlayStoreHostApplication extends Application {
	public InAppBillingService billing;

	@Override
	public void onCreate() {
		super.onCreate();
		billing = new InAppBillingService(this);
		Intent intent = new Intent(InAppBillingService.ACTION_BIND).setPackage(InAppBillingService.PACKAGE);
		ResolveInfo info = new ResolveInfo();
		info.serviceInfo = new ServiceInfo();
		info.serviceInfo.packageName = InAppBillingService.PACKAGE;
		info.serviceInfo.name = InAppBillingService.class.getName();
		shadowOf(getPackageManager()).addResolveInfoForIntent(intent, info);
		shadowOf(this).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName(InAppBillingService.PACKAGE, info.serviceInfo.name), billing);
	}
}
