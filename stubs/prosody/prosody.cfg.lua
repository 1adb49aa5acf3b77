-- Prosody (Debian's package, the real XMPP server) as the LimeKast XMPP server on this machine:
-- one domain, "localhost", clients on 127.0.0.1:5222, no server-to-server, no TLS, stream
-- management on. Started by stubs/run, which sets LIMEKAST_STUBS_DIR; data, pid and log live
-- under that runtime directory, not in the repository.
local run_dir = (ENV_LIMEKAST_STUBS_DIR or ((ENV_TMPDIR or "/tmp") .. "/limekast-stubs")) .. "/prosody"

-- Runs as whoever starts it (root on the build machines); stubs/run starts it in the foreground (-F).
run_as_root = true
data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
log = { info = run_dir .. "/prosody.log" }
certificates = run_dir -- none: no TLS

modules_enabled = {
    "roster"; "saslauth"; "disco"; "ping"; "posix";
    "smacks"; -- stream management (XEP-0198): the app waits for its acks before it drops a message
    "lk_login"; -- mod_lk_login.lua beside this file: tells the backend of each device login
}
plugin_paths = { ENV_LIMEKAST_PROSODY_DIR }
modules_disabled = { "s2s"; "tls" }

-- Clients only, on loopback only.
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_LIMEKAST_XMPP_PORT) or 5222 }
s2s_ports = { }

-- No TLS here: plain SASL is allowed on the unencrypted loopback connection.
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_hashed"
storage = "internal"
-- Accounts are made by the backend stand-in with prosodyctl, not by clients.
allow_registration = false

VirtualHost "localhost"
