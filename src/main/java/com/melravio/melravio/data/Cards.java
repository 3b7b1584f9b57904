/*
 * Holds one card's text, image, audio and linking identifiers as plain strings, filled through
 * setters and read through matching getters with no parsing or checks; implementing Serializable
 * lets an instance travel inside an Intent extra or Bundle.
 */
package com.melravio.melravio.data;

import java.io.Serializable;

/**
 * No serialVersionUID is declared, so Java derives one from the class shape; adding, removing or
 * renaming a field changes it and previously serialized copies stop deserializing.
 */
public class Cards implements Serializable {

    String cardTitle;
    String cardImage;
    String cardTextRead;
    String cardTextListen;
    String cardAudioFile;
    String SiteId;
    /**
     * The tour link is kept as text, while Tour_G and Tour_M store their ids as int, so matching
     * one against the other needs a conversion such as String.valueOf.
     */
    String Card_linked_tour_id;
    String cardShortDescription;
    String Card_Id;

    public String getCard_linked_tour_id() {
        return Card_linked_tour_id;
    }

    public void setCard_linked_tour_id(String card_linked_tour_id) {
        Card_linked_tour_id = card_linked_tour_id;
    }

    public String getCardTitle() {
        return cardTitle;
    }

    public void setCardTitle(String cardTitle) {
        this.cardTitle = cardTitle;
    }

    public String getCardImage() {
        return cardImage;
    }

    public void setCardImage(String cardImage) {
        this.cardImage = cardImage;
    }

    public String getCardTextRead() {
        return cardTextRead;
    }

    public void setCardTextRead(String cardTextRead) {
        this.cardTextRead = cardTextRead;
    }

    public String getCardTextListen() {
        return cardTextListen;
    }

    public void setCardTextListen(String cardTextListen) {
        this.cardTextListen = cardTextListen;
    }

    public String getCardAudioFile() {
        return cardAudioFile;
    }

    public void setCardAudioFile(String cardAudioFile) {
        this.cardAudioFile = cardAudioFile;
    }

    public String getSiteId() {
        return SiteId;
    }

    public void setSiteId(String site) {
        this.SiteId = site;
    }

    public String getCardShortDescription() {
        return cardShortDescription;
    }

    public void setCardShortDescription(String cardShortDescription) {
        this.cardShortDescription = cardShortDescription;
    }

    public String getCard_Id() {
        return Card_Id;
    }

    public void setCard_Id(String card_Id) {
        Card_Id = card_Id;
    }
}
