/*
 * Launch screen that creates the radio manager, binds it to the application context and wires two
 * buttons. One button toggles the station stream, the other opens LivestreamActivity. The manager
 * sits in a static field so other screens and tests reach this instance, and onDestroy unbinds it,
 * which stops playback.
 */
package rnl.APPLICATION;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import rnl.APPLICATION.providers.radio.RadioStream;
import rnl.APPLICATION.providers.radio.player.RadioManager;

/**
 * The app's start. It owns the shared radio, which LivestreamActivity pauses while it is open.
 */
public class MainActivity extends AppCompatActivity {
    private static final String RADIO_URL = "https://stream.wavefm.example/live";

    public static RadioManager radioManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        radioManager = RadioManager.with();
        radioManager.bind(this);

        findViewById(R.id.radio_button).setOnClickListener(v ->
                radioManager.playOrPause(new RadioStream(RADIO_URL, new String[]{RADIO_URL})));
        findViewById(R.id.livestream_button).setOnClickListener(v ->
                startActivity(new Intent(this, LivestreamActivity.class)));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        radioManager.unbind(this);
    }
}
