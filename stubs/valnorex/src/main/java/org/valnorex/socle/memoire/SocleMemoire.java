/*
 * Stand-in for the ENT platform's directory and administration databases (outside code that no
 * registry serves): the state shared by the in-memory business services, loaded once from the file
 * named by the system property socle.data, else from the resource socle-data.properties shipped
 * with the stand-in. Persons are handed out as copies and written back by the maj* services.
 */
package org.valnorex.socle.memoire;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.valnorex.socle.api.admin.dto.LogCasLoginNiv1Dto;
import org.valnorex.socle.api.admin.dto.RessourceSSODto;
import org.valnorex.socle.api.annuaire.dto.AcademieDto;
import org.valnorex.socle.api.annuaire.dto.AutreDto;
import org.valnorex.socle.api.annuaire.dto.ClasseDto;
import org.valnorex.socle.api.annuaire.dto.EleveDto;
import org.valnorex.socle.api.annuaire.dto.EtablissementDto;
import org.valnorex.socle.api.annuaire.dto.PersEducNatDto;
import org.valnorex.socle.api.annuaire.dto.PersRelationDto;
import org.valnorex.socle.api.annuaire.dto.PersonneDto;
import org.valnorex.socle.api.annuaire.dto.PorteurDto;
import org.valnorex.socle.api.annuaire.dto.ProfilAdministrateurDto;
import org.valnorex.socle.api.annuaire.dto.RelPersonneProfilDto;
import org.valnorex.socle.api.annuaire.util.ProfilEnum;
import org.valnorex.socle.core.business.exception.ServiceFonctionnelleException;
import org.valnorex.socle.core.business.exception.ServiceTechniqueException;
import org.valnorex.socle.core.utils.log.Logger;

final class SocleMemoire {

    static final String FORMAT_DATE = "dd/MM/yyyy";

    private static final Logger LOGGER = Logger.getLogger(SocleMemoire.class);

    private static SocleMemoire instance;

    /** Une personne de l'annuaire et ce qui ne tient pas dans sa fiche. */
    static final class Fiche {
        volatile PersonneDto dto;
        String emailAaf;
        Long sconet;
        final Set<String> droits = new HashSet<String>();                        // "CRIF:UT"
        final Set<String> chartes = Collections.synchronizedSet(new HashSet<String>());
        final List<Long> classes = new ArrayList<Long>();
        final List<Long> autresEtablissements = new ArrayList<Long>();
        final Set<String> fonctions = new HashSet<String>();                     // "DIRECTION:1"
        boolean doublon;
        volatile Long etablissementConnexion;
        volatile Date finConnexion;
    }

    static final class Etablissement {
        EtablissementDto dto;
        Long academie;
        String porteur;
    }

    static final class Classe {
        Long etablissement;
        ClasseDto dto;
    }

    /** Lien parent-eleve : code d'activation, utilise (active) et lien valide (enfant selectionne). */
    static final class Lien {
        Long parent;
        Long eleve;
        String code;
        volatile boolean active;
        volatile boolean valide;
    }

    static final class Groupe {
        Long id;
        Long etablissement;
        ProfilEnum profil;
        final Set<Long> membres = Collections.synchronizedSet(new HashSet<Long>());
    }

    static final class Ressource {
        RessourceSSODto dto;
        boolean cas;
        final List<Long> etablissements = new ArrayList<Long>();
    }

    final Map<String, PorteurDto> porteurs = new LinkedHashMap<String, PorteurDto>();
    final Map<String, String> urlsCatalogueCns = new LinkedHashMap<String, String>();
    final Map<Long, AcademieDto> academies = new LinkedHashMap<Long, AcademieDto>();
    final Map<Long, Etablissement> etablissements = new LinkedHashMap<Long, Etablissement>();
    final Map<Long, Classe> classes = new LinkedHashMap<Long, Classe>();
    final Map<Long, Fiche> fiches = new LinkedHashMap<Long, Fiche>();
    final List<Lien> liens = new ArrayList<Lien>();
    final List<Groupe> groupes = new ArrayList<Groupe>();
    final List<Ressource> ressources = new ArrayList<Ressource>();
    final Map<String, String> attributsParHote = new LinkedHashMap<String, String>();
    final List<LogCasLoginNiv1Dto> logsCas = new CopyOnWriteArrayList<LogCasLoginNiv1Dto>();
    final List<String> incidents = new CopyOnWriteArrayList<String>();

    static synchronized SocleMemoire get() throws ServiceTechniqueException {
        if (instance == null) {
            String chemin = System.getProperty("socle.data");
            try {
                InputStream in = chemin != null ? new FileInputStream(chemin)
                        : SocleMemoire.class.getClassLoader().getResourceAsStream("socle-data.properties");
                if (in == null) {
                    throw new IOException("socle-data.properties introuvable");
                }
                Properties donnees = new Properties();
                try {
                    donnees.load(in);
                } finally {
                    in.close();
                }
                SocleMemoire m = new SocleMemoire();
                m.charger(donnees);
                instance = m;
                LOGGER.info("donnees du socle chargees : " + m.fiches.size() + " personnes");
            } catch (IOException e) {
                throw new ServiceTechniqueException("donnees du socle illisibles", e);
            } catch (RuntimeException e) {
                throw new ServiceTechniqueException("donnees du socle invalides", e);
            } catch (ParseException e) {
                throw new ServiceTechniqueException("donnees du socle invalides", e);
            }
        }
        return instance;
    }

    // ------------------------------------------------------------------ lecture des donnees

    private void charger(Properties p) throws ParseException {
        Map<String, Map<String, String>> porteursLus = champs(p, "porteur.");
        for (Map.Entry<String, Map<String, String>> e : porteursLus.entrySet()) {
            Map<String, String> c = e.getValue();
            porteurs.put(e.getKey(), new PorteurDto(c.get("nom"), c.get("domaine"), c.get("emailProjet"), c.get("urlAccesEnt")));
            urlsCatalogueCns.put(e.getKey(), c.get("urlCatalogueCNS"));
        }
        for (Map.Entry<String, String[]> e : lignes(p, "academie.").entrySet()) {
            AcademieDto a = new AcademieDto();
            a.setId(Long.valueOf(e.getKey()));
            a.setLibelle(e.getValue()[0]);
            a.setActivated(Boolean.parseBoolean(e.getValue()[1]));
            academies.put(a.getId(), a);
        }
        for (Map.Entry<String, String[]> e : lignes(p, "etablissement.").entrySet()) {
            Etablissement et = new Etablissement();
            et.dto = new EtablissementDto(Long.valueOf(e.getKey()), e.getValue()[0], e.getValue()[1]);
            et.academie = Long.valueOf(e.getValue()[2]);
            et.porteur = e.getValue()[3];
            etablissements.put(et.dto.getEtablissementId(), et);
        }
        for (Map.Entry<String, String[]> e : lignes(p, "classe.").entrySet()) {
            Classe c = new Classe();
            c.etablissement = Long.valueOf(e.getValue()[0]);
            c.dto = new ClasseDto(e.getValue()[1]);
            classes.put(Long.valueOf(e.getKey()), c);
        }
        for (Map.Entry<String, Map<String, String>> e : champs(p, "personne.").entrySet()) {
            chargerPersonne(Long.valueOf(e.getKey()), e.getValue());
        }
        for (String[] l : lignes(p, "lien.").values()) {
            Lien lien = new Lien();
            lien.parent = Long.valueOf(l[0]);
            lien.eleve = Long.valueOf(l[1]);
            lien.code = l[2];
            lien.active = Boolean.parseBoolean(l[3]);
            lien.valide = Boolean.parseBoolean(l[4]);
            liens.add(lien);
        }
        for (Map.Entry<String, String[]> e : lignes(p, "groupe.").entrySet()) {
            Groupe g = new Groupe();
            g.id = Long.valueOf(e.getKey());
            g.etablissement = Long.valueOf(e.getValue()[0]);
            g.profil = profil(e.getValue()[1]);
            g.membres.addAll(ids(e.getValue().length > 3 ? e.getValue()[3] : null));
            groupes.add(g);
        }
        for (Map.Entry<String, Map<String, String>> e : champs(p, "ressource.").entrySet()) {
            Map<String, String> c = e.getValue();
            Ressource r = new Ressource();
            r.dto = new RessourceSSODto(Long.parseLong(e.getKey()), c.get("nom"), c.get("description"), c.get("url"),
                    vrai(c, "actif"), vrai(c, "proxy"), vrai(c, "urlParamUAI"), vrai(c, "urlParamProfil"),
                    c.containsKey("ordre") ? Integer.parseInt(c.get("ordre")) : 0);
            r.cas = vrai(c, "cas");
            r.etablissements.addAll(ids(c.get("etablissements")));
            ressources.add(r);
        }
        for (String cle : p.stringPropertyNames()) {
            if (cle.startsWith("attributs.")) {
                attributsParHote.put(cle.substring("attributs.".length()), p.getProperty(cle).trim());
            }
        }
    }

    private void chargerPersonne(Long id, Map<String, String> c) throws ParseException {
        String type = c.get("type");
        PersonneDto dto = "ENTEleve".equals(type) ? new EleveDto()
                : "ENTAuxPersRelEleve".equals(type) ? new PersRelationDto()
                : "ENTAuxOther".equals(type) ? new AutreDto() : new PersEducNatDto();
        dto.setPersonneId(id);
        dto.setTypePersonne(type);
        dto.setLogin(c.get("login"));
        dto.setAlias(c.get("alias"));
        dto.setNomUsage(c.get("nom"));
        dto.setPrenom(c.get("prenom"));
        dto.setEmail(c.get("email"));
        dto.setMotPasse(c.get("motPasse"));
        dto.setQuestionSecrete(c.get("question"));
        dto.setReponseSecrete(c.get("reponse"));
        dto.setCompteInitialise(vrai(c, "initialise"));
        dto.setMotPasseReinitialise(vrai(c, "reinitialise"));
        dto.setDateSuspension(date(c.get("suspension")));
        dto.setDateSuppression(date(c.get("suppression")));
        dto.setDateConnexion(date(c.get("connexion")));
        dto.setDateNaissance(date(c.get("naissance")));
        Etablissement rattachement = c.containsKey("etablissement") ? etablissements.get(Long.valueOf(c.get("etablissement"))) : null;
        dto.setEtablissementDto(rattachement != null ? rattachement.dto : new EtablissementDto(null, null, null));
        if (c.containsKey("admin")) {
            dto.setProfilAdministrateur(new ProfilAdministrateurDto(c.get("admin")));
        }
        for (String profil : liste(c.get("profils"))) {
            String[] pe = profil.split(":");
            dto.getRelPersonneProfilDtoList().add(new RelPersonneProfilDto(profil(pe[0]),
                    pe.length > 1 ? etablissements.get(Long.valueOf(pe[1])).dto : null));
        }
        if (dto instanceof PersEducNatDto) {
            ((PersEducNatDto) dto).setSecondPassword(c.get("secondPassword"));
        }
        Fiche f = new Fiche();
        f.dto = dto;
        f.emailAaf = c.get("emailAaf");
        f.sconet = c.containsKey("sconet") ? Long.valueOf(c.get("sconet")) : null;
        f.droits.addAll(liste(c.get("droits")));
        f.chartes.addAll(liste(c.get("chartes")));
        f.classes.addAll(ids(c.get("classes")));
        f.autresEtablissements.addAll(ids(c.get("autres")));
        f.fonctions.addAll(liste(c.get("fonctions")));
        f.doublon = vrai(c, "doublon");
        fiches.put(id, f);
    }

    /** Cles "prefixe.id.champ" regroupees par id. */
    private static Map<String, Map<String, String>> champs(Properties p, String prefixe) {
        Map<String, Map<String, String>> resultat = new TreeMap<String, Map<String, String>>();
        for (String cle : p.stringPropertyNames()) {
            if (cle.startsWith(prefixe)) {
                String reste = cle.substring(prefixe.length());
                int point = reste.indexOf('.');
                String id = reste.substring(0, point);
                if (!resultat.containsKey(id)) {
                    resultat.put(id, new LinkedHashMap<String, String>());
                }
                resultat.get(id).put(reste.substring(point + 1), p.getProperty(cle).trim());
            }
        }
        return resultat;
    }

    /** Cles "prefixe.id" dont la valeur est une ligne de champs separes par '|'. */
    private static Map<String, String[]> lignes(Properties p, String prefixe) {
        Map<String, String[]> resultat = new TreeMap<String, String[]>();
        for (String cle : p.stringPropertyNames()) {
            if (cle.startsWith(prefixe)) {
                resultat.put(cle.substring(prefixe.length()), p.getProperty(cle).trim().split("\\s*\\|\\s*"));
            }
        }
        return resultat;
    }

    private static List<String> liste(String valeur) {
        List<String> resultat = new ArrayList<String>();
        if (valeur != null) {
            for (String v : valeur.split(",")) {
                if (!v.trim().isEmpty()) {
                    resultat.add(v.trim());
                }
            }
        }
        return resultat;
    }

    private static List<Long> ids(String valeur) {
        List<Long> resultat = new ArrayList<Long>();
        for (String v : liste(valeur)) {
            resultat.add(Long.valueOf(v));
        }
        return resultat;
    }

    private static boolean vrai(Map<String, String> champs, String cle) {
        return Boolean.parseBoolean(champs.get(cle));
    }

    private static Date date(String valeur) throws ParseException {
        return valeur == null ? null : new SimpleDateFormat(FORMAT_DATE).parse(valeur);
    }

    private static ProfilEnum profil(String profilStr) {
        for (ProfilEnum p : ProfilEnum.values()) {
            if (p.getProfilStr().equals(profilStr)) {
                return p;
            }
        }
        throw new IllegalArgumentException("profil inconnu : " + profilStr);
    }

    // ------------------------------------------------------------------ acces communs aux services

    /** Copie profonde : les appelants ne modifient l'etat qu'au travers des services maj*. */
    @SuppressWarnings("unchecked")
    static <T extends Serializable> T copie(T objet) {
        if (objet == null) {
            return null;
        }
        try {
            ByteArrayOutputStream octets = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(octets);
            out.writeObject(objet);
            out.close();
            return (T) new ObjectInputStream(new ByteArrayInputStream(octets.toByteArray())).readObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Fiche fiche(Long personneId) {
        return personneId == null ? null : fiches.get(personneId);
    }

    Fiche ficheExistante(Long personneId) throws ServiceFonctionnelleException {
        Fiche f = fiche(personneId);
        if (f == null) {
            throw new ServiceFonctionnelleException("personne inconnue : " + personneId);
        }
        return f;
    }

    /** Copie de la personne si elle est de ce type, sinon null. */
    <T extends PersonneDto> T personne(Long personneId, Class<T> type) {
        Fiche f = fiche(personneId);
        return f != null && type.isInstance(f.dto) ? type.cast(copie(f.dto)) : null;
    }

    /** Ecrit la fiche modifiee par un appelant. */
    void enregistrer(PersonneDto dto) throws ServiceFonctionnelleException {
        Fiche f = ficheExistante(dto.getPersonneId());
        if (!f.dto.getClass().equals(dto.getClass())) {
            throw new ServiceFonctionnelleException("type de personne incoherent : " + dto.getPersonneId());
        }
        f.dto = copie(dto);
    }

    EtablissementDto etablissement(Long id) {
        Etablissement e = id == null ? null : etablissements.get(id);
        return e == null ? null : e.dto;
    }

    String porteurDe(Long etablissementId) {
        Etablissement e = etablissementId == null ? null : etablissements.get(etablissementId);
        return e == null ? null : e.porteur;
    }

    /** Etablissements ou la personne a un profil, sur le porteur donne (tous si null). */
    List<EtablissementDto> etablissementsDe(Long personneId, String codePorteur) {
        List<EtablissementDto> resultat = new ArrayList<EtablissementDto>();
        Set<Long> vus = new HashSet<Long>();
        Fiche f = fiche(personneId);
        if (f != null) {
            for (RelPersonneProfilDto rel : f.dto.getRelPersonneProfilDtoList()) {
                EtablissementDto e = rel.getEtablissementDto();
                if (e != null && vus.add(e.getEtablissementId())
                        && (codePorteur == null || codePorteur.equals(porteurDe(e.getEtablissementId())))) {
                    resultat.add(e);
                }
            }
        }
        return resultat;
    }

    /** Classes de la personne (eleve ou enseignant) dans l'etablissement. */
    List<ClasseDto> classesDe(Long personneId, Long etablissementId) {
        List<ClasseDto> resultat = new ArrayList<ClasseDto>();
        Fiche f = fiche(personneId);
        if (f != null) {
            for (Long id : f.classes) {
                Classe c = classes.get(id);
                if (c != null && c.etablissement.equals(etablissementId)) {
                    resultat.add(c.dto);
                }
            }
        }
        return resultat;
    }

    Lien lienParCode(String code) {
        for (Lien l : liens) {
            if (l.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
                return l;
            }
        }
        return null;
    }
}
