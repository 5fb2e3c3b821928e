// Stand-in for Google Play services' API token, which names a service that a client is built for.
package com.google.android.gms.common.api;

public class Api {
}
