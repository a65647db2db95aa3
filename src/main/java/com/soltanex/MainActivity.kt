package com.soltanex

import android.os.Bundle
import android.widget.TextView
import androidx.activity.ComponentActivity

class MainActivity : ComponentActivity() {
    lateinit var statusText: TextView
    lateinit var vpnrLetters: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        statusText = requireViewById<TextView>(R.id.statusText)
        vpnrLetters = requireViewById<TextView>(R.id.vpnrLetters)
    }
}
