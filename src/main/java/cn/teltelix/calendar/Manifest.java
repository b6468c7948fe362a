/*
 * Declares the custom permission string the app uses for its GeTui push service.
 */
package cn.teltelix.calendar;

public final class Manifest {
  public static final class permission {
    public static final String calendar="getui.permission.GetuiService.cn.teltelix.calendar";
  }
}
