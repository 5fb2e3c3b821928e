/*
 * Base of the app's job services (LocationService, WidgetService, WidgetTransService,
 * GetDataService): androidx.core's JobIntentService under the name they extend.
 */
package androidx.core.app;

public abstract class MyJobIntentService extends JobIntentService {
}
