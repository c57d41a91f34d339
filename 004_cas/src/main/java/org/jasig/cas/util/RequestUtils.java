package org.jasig.cas.util;

import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

/**
 * Utilitaire de gestion des requetes.
 */
public class RequestUtils {

    /**
     * getPorteurFormRequest : récupère le porteur pour 
     * l'application à partir de la requête.
     * @param request requête à traiter 
     * @return code porteur
     */
    public static String getPorteurFormRequest(HttpServletRequest request) {
        // "CRIF" is returned only when the header is absent. An empty header value is returned as
        // is.
        String codePorteur = request.getHeader("ENT_PORTEUR");
        return codePorteur == null ? "CRIF" : codePorteur;
    }
    
    /**
     * getParamMapFormRequest : Récupération des paramètres filtres décorés par
     * le paramètre service de l'url à partir de la requête.
     * 
     * @param request the request
     * @param serviceParamStr the nom du paramètre "service" 
     * 
     * @return the param map form request
     */
    public static HashMap<String, String> getParamMapFormRequest(HttpServletRequest request,
            String serviceParamStr) {
        // Only the text after the first '?' of the service parameter is parsed, and values are not
        // URL-decoded. A pair is kept only when it splits into exactly two tokens on '='. For
        // example, "?x=1&y&z=2=3" gives {x=1}. StringTokenizer skips empty tokens, so "a==b" is
        // kept as a=b. A later duplicate key overwrites an earlier one.
        HashMap<String, String> paramMap = new HashMap<String, String>();
        String serviceUrlStr = request.getParameter(serviceParamStr);
        if (StringUtils.isNotEmpty(serviceUrlStr)) {
            int i = serviceUrlStr.indexOf("?");
            if (i > -1) {
                String queryStringStr = serviceUrlStr.substring(i + 1);
                StringTokenizer queryStringTokenizer = new StringTokenizer(queryStringStr, "&");
                String paramStr = "";
                while (queryStringTokenizer.hasMoreTokens()) {
                    final StringTokenizer paramValueTokenizer = new StringTokenizer(
                            queryStringTokenizer.nextToken(), "=");
                    if (paramValueTokenizer.countTokens() == 2) {
                        paramStr = paramValueTokenizer.nextToken();
                        if (StringUtils.isNotEmpty(paramStr)) {
                            paramMap.put(paramStr, paramValueTokenizer.nextToken());
                        } 
                    }
                }
                return paramMap;
            }
        }
        return paramMap;
    }
    
    /**
     * getParametresUrl : Chargement des paramètres filtres décorés
     * par le paramètre service de l'url de manière générique.
     * 
     * @param url l'url à décoder
     * 
     * @return la liste des paramètres
     */
    public static Map<String, String> getParametresUrl(URL url) {
        // A LinkedHashMap keeps parameters in query order. A duplicate key keeps its first
        // position but takes the last value.
        Map<String, String> resultat = new LinkedHashMap<String, String>();
        String query = url.getQuery();
        if (StringUtils.isNotEmpty(query)) {
            String[] params = query.split("&");
            for (String param : params) {
                // "flag" or "flag=" gives an empty value. With "a=b=c", only "b" is kept.
                String[] paire = param.split("=");
                resultat.put(paire[0], paire.length > 1 ? paire[1] : "");
            }
            return resultat;
        } else {
            return resultat;
        }
    }
}
