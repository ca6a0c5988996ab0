package com.meta.wearable.dat.camera;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int dat_error_capture_busy = 2131492899;

    public static int dat_error_capture_device_disconnected = 2131492900;

    public static int dat_error_capture_device_health_critical = 2131492901;

    public static int dat_error_capture_failure = 2131492902;

    public static int dat_error_capture_not_ready = 2131492903;

    public static int dat_error_capture_permission_denied = 2131492904;

    public static int dat_error_capture_service_unavailable = 2131492905;

    public static int dat_error_capture_setup_failed = 2131492906;

    public static int dat_error_capture_timed_out = 2131492907;

    public static int dat_error_capture_unknown = 2131492908;

    public static int dat_error_photo_capture_failed = 2131492918;

    public static int dat_error_stream_battery_low = 2131492948;

    public static int dat_error_stream_critical_error = 2131492949;

    public static int dat_error_stream_device_not_connected = 2131492950;

    public static int dat_error_stream_device_not_found = 2131492951;

    public static int dat_error_stream_error = 2131492952;

    public static int dat_error_stream_hinge_closed = 2131492953;

    public static int dat_error_stream_peak_power_limit = 2131492954;

    public static int dat_error_stream_permissions_denied = 2131492955;

    public static int dat_error_stream_thermal_hot = 2131492956;

    public static int dat_error_stream_timeout = 2131492957;
  }
}
