package se.norsaria.fotbollskampen.api;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One page of a paginated API list. next is the address of the following page and null on the
 * last one. The element type comes from the ParameterizedTypeReference the client passes, so
 * results holds e.g. Team objects for FKResponse<Team>.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FKResponse<T> {

    String next;
    T[] results;

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }

    public T[] getResults() {
        return results;
    }

    public void setResults(T[] results) {
        this.results = results;
    }
}
