package com.meta.wearable.dat.core;

public final class R {
  private R() {}

  public static final class string {
    private string() {}

    public static int dat_error_navigation_meta_ai_not_installed = 2131492909;

    public static int dat_error_navigation_not_registered = 2131492910;

    public static int dat_error_permission_connection_error = 2131492911;

    public static int dat_error_permission_internal_error = 2131492912;

    public static int dat_error_permission_meta_ai_not_installed = 2131492913;

    public static int dat_error_permission_no_device = 2131492914;

    public static int dat_error_permission_no_device_with_connection = 2131492915;

    public static int dat_error_permission_request_in_progress = 2131492916;

    public static int dat_error_permission_request_timeout = 2131492917;

    public static int dat_error_registration_already_registered = 2131492919;

    public static int dat_error_registration_configuration_invalid = 2131492920;

    public static int dat_error_registration_failed_to_register = 2131492921;

    public static int dat_error_registration_failed_to_unregister = 2131492922;

    public static int dat_error_registration_meta_ai_not_installed = 2131492923;

    public static int dat_error_registration_network_unavailable = 2131492924;

    public static int dat_error_registration_request_already_handled = 2131492925;

    public static int dat_error_registration_request_cancellation_failed = 2131492926;

    public static int dat_error_registration_request_invalid = 2131492927;

    public static int dat_error_registration_unknown = 2131492928;

    public static int dat_error_session_already_exists = 2131492929;

    public static int dat_error_session_already_stopped = 2131492930;

    public static int dat_error_session_battery_critical = 2131492931;

    public static int dat_error_session_capability_already_active = 2131492932;

    public static int dat_error_session_capability_denied = 2131492933;

    public static int dat_error_session_capability_not_found = 2131492934;

    public static int dat_error_session_dat_app_on_the_glasses_update_required = 2131492935;

    public static int dat_error_session_dat_app_update_required = 2131492936;

    public static int dat_error_session_device_disconnected = 2131492937;

    public static int dat_error_session_dwa_out_of_stu_range = 2131492938;

    public static int dat_error_session_dwa_unavailable = 2131492939;

    public static int dat_error_session_ended_by_device = 2131492940;

    public static int dat_error_session_idle = 2131492941;

    public static int dat_error_session_insufficient_sdk_version = 2131492942;

    public static int dat_error_session_no_eligible_device = 2131492943;

    public static int dat_error_session_peak_power_shutdown = 2131492944;

    public static int dat_error_session_thermal_critical = 2131492945;

    public static int dat_error_session_thermal_emergency = 2131492946;

    public static int dat_error_session_unexpected_error = 2131492947;

    public static int dat_error_unregistration_already_unregistered = 2131492958;

    public static int dat_error_unregistration_configuration_invalid = 2131492959;

    public static int dat_error_unregistration_meta_ai_not_installed = 2131492960;

    public static int dat_error_unregistration_unknown = 2131492961;

    public static int dat_error_voice_action_failed = 2131492962;

    public static int dat_error_voice_channel_error = 2131492963;

    public static int dat_error_voice_channel_not_connected = 2131492964;

    public static int dat_error_voice_channel_setup_failed = 2131492965;

    public static int dat_error_voice_connection_not_available = 2131492966;

    public static int dat_error_voice_device_not_found = 2131492967;

    public static int dat_error_voice_fail_to_send_init_request = 2131492968;

    public static int dat_error_voice_init_request_error = 2131492969;

    public static int dat_error_voice_init_request_returned_error = 2131492970;

    public static int dat_error_voice_invalid_action_message_proto = 2131492971;

    public static int dat_error_voice_invalid_message_proto = 2131492972;

    public static int dat_error_voice_invalid_session_state = 2131492973;

    public static int dat_error_voice_invalid_wearables_interface = 2131492974;

    public static int dat_error_voice_send_message_error = 2131492975;

    public static int dat_error_voice_unknown_message_type = 2131492976;

    public static int dat_error_wearables_already_configured = 2131492977;

    public static int dat_error_wearables_already_initialized = 2131492978;

    public static int dat_error_wearables_configuration_error = 2131492979;

    public static int dat_error_wearables_internal_error = 2131492980;

    public static int dat_error_wearables_not_initialized = 2131492981;

    public static int dat_error_wearables_url_registration_error = 2131492982;

    public static int dat_error_wearables_url_unregistration_error = 2131492983;
  }
}
