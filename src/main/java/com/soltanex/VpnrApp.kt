package com.soltanex

import android.app.Application

class VpnrApp : Application()
