package no.zenriro.hvrc.create.util.rules;

// Rule Data Component
public class RDComponent {
}
