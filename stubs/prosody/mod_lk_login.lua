-- A module of the prosody config in stubs/ (see stubs/README.md): tells the backend stand-in of each
-- device login. When a session other than lkserver's binds its resource, lkserver's resources get a
-- directed presence from it, upon which the backend sends its pushes that follow a login.
local st = require "util.stanza";

module:hook("resource-bind", function(event)
	local session = event.session;
	if session.username ~= "lkserver" then
		module:send(st.presence({ from = session.full_jid, to = "lkserver@" .. module.host }));
	end
end);
