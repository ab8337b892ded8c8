/*
 * Registers a Capacitor plugin named FietzReportExport that adds no methods of its own.
 */
package com.cyletix.prototype;

import com.getcapacitor.Plugin;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "FietzReportExport")
public class FietzReportExportPlugin extends Plugin {}
