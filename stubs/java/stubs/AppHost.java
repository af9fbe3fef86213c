// Part of the Robolectric host, not of the app: runs the app from its launcher activity (or, with
// -Dapp.link, from a browser link into WebEntryActivity) against the replacement server, prints
// what the screen shows and takes commands on standard input (see README). Started by stubs/run.sh.
package stubs;

import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;

import com.garderia.icsmobile.ui.activity.LoginActivity;
import com.garderia.icsmobile.ui.activity.WebEntryActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppHost {

    @Test
    public void run() throws Exception {
        Server server = Server.get();
        Device device = new Device();
        String link = System.getProperty("app.link", "");
        Intent start = link.isEmpty()
                ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                : new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        device.launch(start.setClass(RuntimeEnvironment.getApplication(), link.isEmpty() ? LoginActivity.class : WebEntryActivity.class));
        device.run(1000);
        System.out.print(device.screen());

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = in.readLine()) != null; ) {
            String[] words = line.trim().split("\\s+", 3);
            String command = words[0];
            String rest = line.trim().substring(command.length()).trim();
            if (command.equals("quit") || device.top() == null) {
                break;
            } else if (command.equals("type") && words.length == 3) {
                EditText field = device.field(words[1]);
                if (field == null) {
                    System.out.println("no field " + words[1]);
                } else {
                    field.setText(words[2]);
                }
            } else if (command.equals("click")) {
                if (!device.click(rest)) {
                    System.out.println("no enabled button says \"" + rest + "\"");
                }
            } else if (command.equals("grant")) {
                org.robolectric.Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                        android.Manifest.permission.CAMERA, android.Manifest.permission.RECORD_AUDIO);
            } else if (command.equals("back")) {
                // Calls the top activity's onBackPressed directly, unlike a back key on Android,
                // which goes first to a showing dialog and dismisses it when it is cancelable.
                device.top().onBackPressed();
            } else if (command.equals("wait") && words.length > 1) {
                device.run(Long.parseLong(words[1]) * 1000);
            } else if (command.equals("station")) {
                Map<String, String> params = new HashMap<>();
                for (String pair : rest.split("\\s+")) {
                    String key = pair.substring(0, pair.indexOf('='));
                    String value = pair.substring(pair.indexOf('=') + 1);
                    params.put(key, key.equals("text") || key.equals("reason") ? value.replace('_', ' ') : value);
                }
                System.out.println("station: " + server.proxy.station(params));
            } else if (!command.equals("show")) {
                System.out.println("commands: type <field id or hint_with_underscores> <text> | click <text> | grant (camera and microphone) | back | wait <seconds> | "
                        + "station csn=<csn> action=<action> [seconds=<n>] [text=<words_joined_by_underscores>] [reason=<...>] | show | quit");
                continue;
            }
            device.run(1500);
            System.out.print(device.screen());
        }
        device.shutDown();
    }
}
