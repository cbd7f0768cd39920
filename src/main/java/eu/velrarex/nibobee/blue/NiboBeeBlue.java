package eu.velrarex.nibobee.blue;

import android.app.Application;

/**
 * The NIBObee Blue application.
 * 
 * We need just the default application stuff here.
 */
public class NiboBeeBlue extends Application
{
  
}
