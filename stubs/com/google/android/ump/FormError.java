// Stand-in for Google's consent SDK (User Messaging Platform): not rebuilt here.
package com.google.android.ump;

public class FormError {
}
