/*
 * Stand-in for the ENT platform's QuestionsSecretesEnum (outside code that no registry serves):
 * the secret questions offered at first login; a person stores the id of the chosen one.
 */
package org.valnorex.socle.core.utils.constantes;

public enum QuestionsSecretesEnum {

    ANIMAL(1, "Quel est le nom de votre premier animal de compagnie ?"),
    VILLE(2, "Dans quelle ville êtes-vous né(e) ?"),
    ECOLE(3, "Quel est le nom de votre école primaire ?"),
    PLAT(4, "Quel est votre plat préféré ?");

    private final int id;
    private final String question;

    QuestionsSecretesEnum(int id, String question) {
        this.id = id;
        this.question = question;
    }

    public int getId() {
        return id;
    }

    public String getQuestion() {
        return question;
    }
}
