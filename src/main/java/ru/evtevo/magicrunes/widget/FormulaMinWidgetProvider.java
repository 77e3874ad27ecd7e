/*
 * Declares a widget provider type with no code of its own, so it behaves exactly like
 * FormulaWidgetProvider.
 */
package ru.evtevo.magicrunes.widget;

public class FormulaMinWidgetProvider extends FormulaWidgetProvider {

}
