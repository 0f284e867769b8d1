/*
 * Wraps the destination list that BasePvgService.listDestinations builds; the constructor keeps
 * the given list reference without copying or checking it.
 */
package nl.dorvolio.syrira.pvm.service.pvg;

import java.util.List;

import nl.dorvolio.syrira.pvm.Destination;

public class RouteCertificates {

    private List<Destination> destinations;

    public RouteCertificates(List<Destination> destinations) {
        this.destinations = destinations;
    }

    public List<Destination> getDestinations() {
        return destinations;
    }
}
