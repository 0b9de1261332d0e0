-- Part of the stand-in XMPP server: lets a groupchat 1.0 client into prosody's rooms. A plain
-- presence to room/nick joins (prosody 0.12 asks for the MUC <x/>), and unavailable presence to
-- the bare room leaves it.
local mod_muc = module:depends("muc");

module:hook("presence/full", function(event)
	local stanza = event.stanza;
	if stanza.attr.type == nil and not stanza:get_child("x", "http://jabber.org/protocol/muc") then
		stanza:tag("x", { xmlns = "http://jabber.org/protocol/muc" }):up();
	end
end, 10);

module:hook("presence/bare", function(event)
	local stanza = event.stanza;
	local room = mod_muc.get_room_from_jid(stanza.attr.to);
	local occupant = room and stanza.attr.type == "unavailable" and room:get_occupant_by_real_jid(stanza.attr.from);
	if occupant then
		stanza.attr.to = occupant.nick;
		module:fire_event("presence/full", event);
		return true;
	end
end, 10);
