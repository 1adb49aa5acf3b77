package limekast.backend;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Properties;
import org.jivesoftware.smack.packet.Message;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * What the backend does for a device's onboarding (see stubs/README.md): the pushes after each login
 * (app settings with the intro pages, privacy policy, roles, profile custom fields, the role forms), the
 * mobile and e-mail verification (the SMS and mail gateways are not rebuilt: each code is logged), the
 * app role, the profile form and the profile's extra fields (mtype 64). What a device gave is kept in the
 * devices table, per user name.
 */
final class Onboarding {
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final Seed seed;
    private final XmppLink xmpp;
    private final Devices devices;
    private final Operator operator;

    Onboarding(Store store, Seed seed, XmppLink xmpp, Devices devices, Operator operator) {
        this.store = store;
        this.seed = seed;
        this.xmpp = xmpp;
        this.devices = devices;
        this.operator = operator;
    }

    /** The pushes after each login that onboarding reads. */
    void afterLogin(String user) throws Exception {
        JSONObject app = new JSONObject(seed.object("app").toString());
        app.put("update_url", seed.url(app.optString("update_url")));
        JSONArray intro = app.optJSONArray("app_intro_details", new JSONArray());
        for (int i = 0; i < intro.length(); i++) {
            JSONObject page = intro.getJSONObject(i);
            page.put("android_slider_image", seed.url(page.optString("android_slider_image")));
        }
        xmpp.push(user, XmppLink.lkkast("APP_SETTINGS", "settings", app));
        xmpp.push(user, XmppLink.lkkast("PRIVACY_POLICY", "url", seed.url(operator.setting("privacyurl"))));
        JSONArray roles = offered("roles", "roleid");
        xmpp.push(user, XmppLink.lkkast("APP_ROLES", "approle_form_mapping", roles));
        xmpp.push(user, XmppLink.lkkast("DEVICE_PROFILE_CUSTOM_FIELD", "fields", offered("fields", "field_id")));
        for (int i = 0; i < roles.length(); i++) {
            JSONObject form = seed.find("forms", "formid", roles.getJSONObject(i).optLong("formid"));
            if (form != null) {
                xmpp.push(user, formMaster(form));
            }
        }
    }

    /** The items of a seed list whose ids the setting of the same name lists ("1,2"; "" for none). */
    private JSONArray offered(String list, String key) throws IOException {
        JSONArray items = new JSONArray();
        for (String id : operator.setting(list).split(",")) {
            JSONObject item = id.trim().matches("\\d+") ? seed.find(list, key, Long.parseLong(id.trim())) : null;
            if (item != null) {
                items.put(item);
            }
        }
        return items;
    }

    /** FORM_MASTER of a seed form: its values, with the page made from form.html. */
    String formMaster(JSONObject form) throws IOException {
        return XmppLink.lkkast("FORM_MASTER", "formid", form.getLong("formid"), "formname", form.optString("formname"),
                "formthumbnail", seed.url(form.optString("formthumbnail")), "formhtml", seed.formPage(form),
                "viewhtml", seed.formPage(form), "formfieldsxml", form.optString("formfieldsxml"),
                "summaryfields", form.optString("summaryfields"), "sortablefields", form.optString("sortablefields"),
                "sortablealias", form.optString("sortablealias"), "defaultsortable", form.optString("defaultsortable"));
    }

    /**
     * POST /mobile/verification/request_sms and verify_mobile (deviceid, ccode, mobile, name, first_name,
     * last_name): keeps the number and name with a new code, and logs the SMS the gateway would send.
     */
    void requestCode(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        Map<String, String> form = HttpApi.form(exchange);
        String mobile = form.getOrDefault("mobile", "").replaceAll("[^0-9]", "");
        if (mobile.length() < 4) {
            HttpApi.reply(exchange, 0, "Enter a valid mobile number", null);
            return;
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        Properties table = store.load(Devices.TABLE);
        table.setProperty(user + ".smscode", code);
        table.setProperty(user + ".pendingmobile", form.getOrDefault("ccode", "") + " " + mobile);
        table.setProperty(user + ".pendingname", form.getOrDefault("name", ""));
        store.save(Devices.TABLE, table);
        String app = operator.setting("appname");
        Backend.log("SMS to %s %s: Your %s verification code is %s. Enter this in the %s app to enable all of its features.",
                form.getOrDefault("ccode", ""), mobile, app, code, app);
        HttpApi.reply(exchange, 1, "Verification code sent", null);
    }

    /** POST /mobile/verification/verify_code (deviceid, vcode): 1 and the number recorded when it matches. */
    void verifyCode(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        String code = HttpApi.form(exchange).getOrDefault("vcode", "").trim();
        Properties table = store.load(Devices.TABLE);
        String expected = table.getProperty(user + ".smscode");
        if (expected == null || !expected.equals(code)) {
            Backend.log("device %s: wrong SMS code %s", user, code);
            HttpApi.reply(exchange, 0, "The verification code does not match", null);
            return;
        }
        table.remove(user + ".smscode");
        table.setProperty(user + ".mobile", table.getProperty(user + ".pendingmobile", ""));
        table.setProperty(user + ".name", table.getProperty(user + ".pendingname", ""));
        store.save(Devices.TABLE, table);
        Backend.log("device %s verified %s", user, table.getProperty(user + ".mobile"));
        HttpApi.reply(exchange, 1, "Mobile number verified", null);
    }

    /** POST /mobile/registration/send_email_code (deviceid, email): logs the mail with a new code. */
    void sendEmailCode(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        String email = HttpApi.form(exchange).getOrDefault("email", "").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            HttpApi.reply(exchange, 0, "Enter a valid e-mail address", null);
            return;
        }
        String code = String.format("%04d", RANDOM.nextInt(10000));
        Properties table = store.load(Devices.TABLE);
        table.setProperty(user + ".emailcode", email + " " + code);
        store.save(Devices.TABLE, table);
        Backend.log("mail to %s: your verification code is %s", email, code);
        HttpApi.reply(exchange, 1, "Verification code sent", null);
    }

    /** POST /mobile/registration/verify_email (deviceid, email, code): 1 and the address recorded on a match. */
    void verifyEmail(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        Map<String, String> form = HttpApi.form(exchange);
        String email = form.getOrDefault("email", "").trim();
        Properties table = store.load(Devices.TABLE);
        if (!(email + " " + form.getOrDefault("code", "").trim()).equals(table.getProperty(user + ".emailcode"))) {
            HttpApi.reply(exchange, 0, "The verification code does not match", null);
            return;
        }
        table.remove(user + ".emailcode");
        table.setProperty(user + ".email", email);
        store.save(Devices.TABLE, table);
        HttpApi.reply(exchange, 1, "E-mail address verified", null);
    }

    /** POST /mobile/profile/app_role (deviceid, roleid): records a seed role, then pushes its form. */
    void appRole(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        String roleId = HttpApi.form(exchange).getOrDefault("roleid", "");
        JSONObject role = roleId.matches("\\d+") ? seed.find("roles", "roleid", Long.parseLong(roleId)) : null;
        if (role == null) {
            HttpApi.reply(exchange, 0, "No such role", null);
            return;
        }
        Properties table = store.load(Devices.TABLE);
        table.setProperty(user + ".roleid", roleId);
        store.save(Devices.TABLE, table);
        HttpApi.reply(exchange, 1, "Role " + role.optString("rolename") + " chosen", null);
        JSONObject form = seed.find("forms", "formid", role.optLong("formid"));
        if (form != null) {
            xmpp.push(user, formMaster(form));
        }
    }

    /** POST /mobile/profile/submit_form (deviceid, formid, formdata): stores the profile form's data. */
    void submitForm(HttpExchange exchange) throws Exception {
        String user = devices.authorizedUser(exchange);
        if (user == null) {
            return;
        }
        Map<String, String> form = HttpApi.form(exchange);
        Properties table = store.load(Devices.TABLE);
        table.setProperty(user + ".formid", form.getOrDefault("formid", ""));
        table.setProperty(user + ".formdata", form.getOrDefault("formdata", ""));
        store.save(Devices.TABLE, table);
        Backend.log("profile form %s of %s: %s", form.get("formid"), user, form.get("formdata"));
        HttpApi.reply(exchange, 1, "Profile saved", null);
    }

    /** mtype 64 (deviceid, fields: HTML-escaped JSON): stores the profile's extra fields. */
    void extraFields(Message message, String body) throws Exception {
        String user = Channels.sender(message);
        String fields = body.replaceAll("(?s).*<fields>(.*)</fields>.*", "$1").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&");
        Properties table = store.load(Devices.TABLE);
        table.setProperty(user + ".fields", fields);
        store.save(Devices.TABLE, table);
        Backend.log("profile fields of %s: %s", user, fields);
    }
}
