/*
 * Stand-in servers: starts, on 127.0.0.1, every outside server that the client libraries' examples
 * talk to (each one a small server of its own in this package, answering from its own state).
 */
package stubs.servers;

public final class StandInServers {

    private StandInServers() {
    }

    public static void main(String[] args) throws Exception {
        // one line a server
        CatalogueServer.start(); // 004 CNS catalogue feed + portal web services, 127.0.0.1:9004
        IscSsoServer.start(); // 001 ISC SSO, 127.0.0.1:9001/isc, and its emergency LDAP directory, 127.0.0.1:10389
        OAuth2Server.start(); // 003 OAuth2 server + organisation/message APIs, 127.0.0.1:9003
        HikServer.start(); // 002 service directory + casweb/CAS REST, 127.0.0.1:9002
        DianpingSsoServer.start(); // 008 sign-in side, 127.0.0.1:9008
        SpaCasServer.start(); // 010 CAS, 127.0.0.1:9010/cas
        System.out.println("stand-in servers started on 127.0.0.1");
    }
}
