// Stand-in for the Flutter embedding's FlutterActivity: an Activity that creates the engine in
// onCreate and hands it to configureFlutterEngine. It draws nothing.
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine();
        configureFlutterEngine(flutterEngine);
    }

    /**
     * Empty here, so no generated plugins are registered, whereas the embedding's default
     * registers them.
     */
    public void configureFlutterEngine(FlutterEngine flutterEngine) {}

    public boolean shouldHandleDeeplinking() {
        return false;
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
