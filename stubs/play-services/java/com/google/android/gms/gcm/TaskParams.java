// Stand-in for Google Play services' GCM network manager: the parameters a task runs with.
package com.google.android.gms.gcm;

/**
 * No tag or extras, unlike Play services' TaskParams.
 */
public class TaskParams {
}
