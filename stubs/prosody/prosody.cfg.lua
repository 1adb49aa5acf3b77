-- Prosody (Debian's package, the real XMPP server) as the LimeKast XMPP server on this machine:
-- one domain, "localhost", clients on 127.0.0.1:5222, no server-to-server, TLS demanded (with the
-- self-signed certificate that stubs/run makes), stream management on. Started by stubs/run, which sets LIMEKAST_STUBS_DIR; data, pid and log live
-- under that runtime directory, not in the repository.
local run_dir = (ENV_LIMEKAST_STUBS_DIR or ((ENV_TMPDIR or "/tmp") .. "/limekast-stubs")) .. "/prosody"

-- Runs as whoever starts it (root on the build machines); stubs/run starts it in the foreground (-F).
run_as_root = true
data_path = run_dir .. "/data"
pidfile = run_dir .. "/prosody.pid"
log = { info = run_dir .. "/prosody.log" }
certificates = run_dir
ssl = { certificate = run_dir .. "/xmpp.crt", key = run_dir .. "/xmpp.key" }

modules_enabled = {
    "roster"; "saslauth"; "tls"; "disco"; "ping"; "posix";
    "smacks"; -- stream management (XEP-0198): the app waits for its acks before it drops a message
    "lk_login"; -- mod_lk_login.lua beside this file: tells the backend of each device login
}
plugin_paths = { ENV_LIMEKAST_PROSODY_DIR }
modules_disabled = { "s2s" }

-- Clients only, on loopback only.
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_LIMEKAST_XMPP_PORT) or 5222 }
s2s_ports = { }

-- Clients must start TLS before they authenticate.
c2s_require_encryption = true
authentication = "internal_hashed"
storage = "internal"
-- Accounts are made by the backend stand-in with prosodyctl, not by clients.
allow_registration = false

VirtualHost "localhost"
