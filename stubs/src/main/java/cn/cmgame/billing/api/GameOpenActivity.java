// Stand-in for the China Mobile game billing SDK opening (splash) screen, which cannot be had here: prints and shows a plain text.
package cn.cmgame.billing.api;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameOpenActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        System.out.println("[stub] GameOpenActivity.onCreate(Bundle)");
        TextView view = new TextView(this);
        view.setText("GameOpenActivity");
        setContentView(view);
    }
}
