/*
 * Builds destinations from text that a subclass returns in extractRouteElement. The first regex
 * match of match is replaced by replace, the result is split on the split regex, each piece goes
 * through the format string, and the formatted key fills the %s of the template destination's
 * name. For example, with match "^([^_]*)_.*", replace "$1", split ":", format "%s" and template
 * name "pvg-%s", the text "X:Y_data.zip" becomes "X:Y", then keys X and Y, then destinations pvg-X
 * and pvg-Y.
 */
package nl.dorvolio.syrira.pvm.service.pvg.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import nl.dorvolio.syrira.pvm.Destination;
import nl.dorvolio.syrira.pvm.service.pvg.DestinationsProvider;

public abstract class AbstractFindReplaceMultiDestinationsProvider implements DestinationsProvider {

  /**
   * Template whose name needs one %s for the key and whose checked and editable flags are copied
   * to each result; when null, the name is the formatted key itself.
   */
  private Destination destination;
  private String format = "%s";
  private String match = ".*";
  private String replace = "";
  private String split = ":";
  /**
   * A negative value, the default, turns the length check off.
   */
  private int maxLength = -1;

  @Override
    public Collection<Destination> findDestinations() {
      String destinationName = destination != null ? destination.getName() : "%s";
      Collection<String> keys = splitFoundReplacedRouteElement();
      List<Destination> actualDestinations = new LinkedList<>();
      for(String key : keys) {
        Destination d = create(composeActualRoute(destinationName, key), destination);
        actualDestinations.add(d);
      }
      return actualDestinations;
    }

  protected Destination create(String name, Destination template) {
    // An over-long name throws a RuntimeException that ends the whole findDestinations call, so no
    // partial list is returned.
    acceptRoute(name);
    Destination d = new Destination();
    if (template != null) {
      d.setChecked(template.isChecked());
      d.setEditable(template.isEditable());
    }
    d.setName(name);
    return d;
  }

  protected void acceptRoute(String name) {
    if ( maxLength < 0 || name == null) return;
    // A name of exactly maxLength characters still passes.
    if (name.length() > maxLength) {
      throw new RuntimeException(String.format("Routenaam langer dan %d tekens ('%s')", maxLength, name));
    }
  }

  private String composeActualRoute(String template, String key) {
    return String.format(template, key);
  }

    protected abstract String extractRouteElement();
    
    private Collection<String> splitFoundReplacedRouteElement() {
        String routeElement = extractRouteElement();
        // No route element means no keys and an empty destination collection.
        if (routeElement==null) return new ArrayList<>();
        String selection = routeElement.replaceFirst(match, replace);
        // The separator is a regex too, and String.split drops trailing empty pieces, so "X:Y:"
        // gives only X and Y.
        String[] keys = selection.split(split);
        for (int i = 0; i < keys.length; i++) {
            keys[i] = formatExtractedKey(keys[i]);
        }
        return Arrays.asList(keys);
    }

    protected String formatExtractedKey(String key) {
      return String.format(format, key);
    }

    public void setMaxLength(int maxLength) {
      this.maxLength = maxLength;
    }

    public void setDestination(Destination destination) {
      this.destination = destination;
    }

    public void setReplace(String replace) {
      this.replace = replace;
    }

    public void setMatch(String match) {
      this.match = match;
    }

    public void setFormat(String format) {
      this.format = format;
    }

    public void setSplit(String split) {
      this.split = split;
    }

    public String getSplit() {
      return split;
    }
}
