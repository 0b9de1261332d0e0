-- Stand-in XMPP server for the client: prosody from Debian, started by stubs/start.sh (and the tests)
-- with a fresh data folder (PROSODY_DATA) and its ports (PROSODY_C2S, PROSODY_COMPONENT).
local data = os.getenv("PROSODY_DATA") or "/tmp/tipicme-prosody"
data_path = data
plugin_paths = { debug.getinfo(1, "S").source:match("^@(.*)/[^/]*$") }
pidfile = data .. "/prosody.pid"
run_as_root = true
certificates = data
log = { info = data .. "/prosody.log" }

c2s_ports = { tonumber(os.getenv("PROSODY_C2S") or "5222") }
component_ports = { tonumber(os.getenv("PROSODY_COMPONENT") or "5347") }
component_interfaces = { "127.0.0.1" }
interfaces = { "127.0.0.1" }
s2s_ports = {}
http_ports = {}
https_ports = {}

modules_enabled = { "roster", "saslauth", "legacyauth", "disco", "presence", "message", "iq", "ping", "register" }
modules_disabled = { "s2s", "tls", "offline" }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
storage = "internal"

VirtualHost "im.example"

Component "conference.im.example" "muc"
	muc_room_locking = false
	modules_enabled = { "muc_gc10" }

Component "icq.im.example"
	component_secret = "transport"
Component "msn.im.example"
	component_secret = "transport"
Component "aim.im.example"
	component_secret = "transport"
Component "yim.im.example"
	component_secret = "transport"
