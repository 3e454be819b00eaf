// JMX smoke client for the running platform: java src/test/jmx/JmxCheck.java <cmd> ...
//   query <pattern>                  prints the matching object names
//   get <objectName> <attribute>...  prints "attribute = value"
//   info <objectName>                prints attributes and operations with their descriptions
//   invoke <objectName> <op> [arg]...  finds the operation by name and argument count, prints the result
// KARAF_PORT_OFFSET selects the ports (RMI registry 1099+offset, RMI server 44444+offset).
import java.util.*;
import javax.management.*;
import javax.management.remote.*;

public class JmxCheck {
    public static void main(String[] a) throws Exception {
        // The offset comes from KARAF_PORT_OFFSET and is 0 when unset. With 10, the RMI server
        // port is 44454 and the registry port 1109. A non-numeric value throws
        // NumberFormatException before any connection is made.
        int off = Integer.parseInt(System.getenv().getOrDefault("KARAF_PORT_OFFSET", "0"));
        // The port before /jndi belongs to the RMI server and the port after it to the registry,
        // where the connector is looked up as karaf-root.
        JMXServiceURL url = new JMXServiceURL("service:jmx:rmi://127.0.0.1:" + (44444 + off)
                + "/jndi/rmi://127.0.0.1:" + (1099 + off) + "/karaf-root");
        try (JMXConnector c = JMXConnectorFactory.connect(url, Map.of(JMXConnector.CREDENTIALS, new String[] {"karaf", "karaf"}))) {
            MBeanServerConnection s = c.getMBeanServerConnection();
            // The first argument picks the command. With no arguments, a[0] throws
            // ArrayIndexOutOfBoundsException; an unknown command reaches the default branch.
            switch (a[0]) {
                // TreeSet sorts the ObjectNames, so repeated runs print them in the same order.
                case "query" -> new TreeSet<>(s.queryNames(new ObjectName(a[1]), null)).forEach(System.out::println);
                case "get" -> {
                    for (int i = 2; i < a.length; i++) {
                        // Each attribute is read in its own try, so a failing attribute prints an
                        // error line and the remaining ones are still read.
                        try {
                            System.out.println(a[i] + " = " + s.getAttribute(new ObjectName(a[1]), a[i]));
                        } catch (Exception e) {
                            System.out.println(a[i] + " error = " + e);
                        }
                    }
                }
                case "info" -> {
                    MBeanInfo info = s.getMBeanInfo(new ObjectName(a[1]));
                    for (MBeanAttributeInfo at : info.getAttributes()) System.out.println("attribute " + at.getName() + " : " + at.getDescription());
                    for (MBeanOperationInfo op : info.getOperations()) {
                        StringJoiner p = new StringJoiner(", ");
                        for (MBeanParameterInfo pi : op.getSignature()) p.add(pi.getName());
                        System.out.println("operation " + op.getName() + "(" + p + ") impact " + op.getImpact() + " : " + op.getDescription());
                    }
                }
                case "invoke" -> {
                    ObjectName on = new ObjectName(a[1]);
                    String[] args = Arrays.copyOfRange(a, 3, a.length);
                    // Operations are matched only by name and argument count; when two overloads
                    // share both, the first one the server lists is used.
                    MBeanOperationInfo op = Arrays.stream(s.getMBeanInfo(on).getOperations())
                            .filter(o -> o.getName().equals(a[2]) && o.getSignature().length == args.length).findFirst().orElse(null);
                    String[] sig = new String[args.length];
                    Object[] vals = new Object[args.length];
                    for (int i = 0; i < args.length; i++) {
                        // Without a matching operation, every argument is sent as a String, and
                        // any resulting error is printed by the catch below.
                        sig[i] = op == null ? String.class.getName() : op.getSignature()[i].getType();
                        // For a signature (int, boolean) with the arguments "5" "true", the values
                        // become Integer 5 and Boolean.TRUE; any other type is sent as the raw
                        // string.
                        vals[i] = switch (sig[i]) {
                            case "boolean", "java.lang.Boolean" -> Boolean.valueOf(args[i]);
                            case "int", "java.lang.Integer" -> Integer.valueOf(args[i]);
                            case "long", "java.lang.Long" -> Long.valueOf(args[i]);
                            default -> args[i];
                        };
                    }
                    try {
                        System.out.println("result = " + s.invoke(on, a[2], vals, sig));
                    } catch (Exception e) {
                        Throwable t = e;
                        while (t.getCause() != null) t = t.getCause();
                        System.out.println("error = " + t);
                    }
                }
                default -> throw new IllegalArgumentException(a[0]);
            }
        }
    }
}
