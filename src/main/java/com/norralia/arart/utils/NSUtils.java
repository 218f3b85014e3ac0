/*
 * Reads typed values out of a plist NSDictionary, returning the caller's default when the key is
 * missing or holds the wrong type.
 */
package com.norralia.arart.utils;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;

public class NSUtils
{
  public static float floatValue(NSDictionary dic,String key,float defaultValue)
  {
    NSObject obj=dic.objectForKey(key);
    // An exact class match, so a value of another NSObject type, such as a string "3", yields the
    // default.
    if(obj!=null && obj.getClass().equals(NSNumber.class))
    {
      return ((NSNumber)obj).floatValue();
    }
    return defaultValue;
  }

  public static int intValue(NSDictionary dic,String key,int defaultValue)
  {
    NSObject obj=dic.objectForKey(key);
    if(obj!=null && obj.getClass().equals(NSNumber.class))
    {
      return ((NSNumber)obj).intValue();
    }
    return defaultValue;
  }

  public static boolean boolValue(NSDictionary dic,String key,boolean defaultValue)
  {
    NSObject obj=dic.objectForKey(key);
    if(obj!=null && obj.getClass().equals(NSNumber.class))
    {
      return ((NSNumber)obj).boolValue();
    }
    return defaultValue;
  }

  public static String stringValue(NSDictionary dic,String key,String defaultValue)
  {
    NSObject obj=dic.objectForKey(key);
    // Any type is accepted here, so an NSNumber comes back as its string form rather than the
    // default.
    if(obj!=null)
    {
      return obj.toString();
    }
    return defaultValue;
  }

  public static NSObject[] arrayValue(NSDictionary dic,String key)
  {
    NSObject obj=dic.objectForKey(key);
    if(obj!=null && obj.getClass().equals(NSArray.class))
    {
      return ((NSArray)obj).getArray();
    }
    // Unlike the other getters there is no default, so callers must handle null.
    return null;
  }


}
