// Stand-in for the consent SDK's form error (com.google.android.ump); the stand-in's forms end without one.
package com.google.android.ump;

public class FormError
{
}
