package com.galnodor.models

/** Values of the backend's Parse Config. */
class AppConfig(val isCardPaymentDisabled: Boolean)
