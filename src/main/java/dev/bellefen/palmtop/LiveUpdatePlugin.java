package dev.bellefen.palmtop;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

/** The in-house "LiveUpdate" plugin, registered on the bridge by MainActivity. */
@CapacitorPlugin(name = "LiveUpdate")
public class LiveUpdatePlugin extends Plugin {}
