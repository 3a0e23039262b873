package com.api.applications.boxer.ui.datareview.models;

/**
 * The status line of a data-review viewer. A viewer image panel is given one; its members come
 * with the status line that shows it.
 */
public class StatusBarModel
{
}
