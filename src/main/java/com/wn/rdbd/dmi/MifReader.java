/*
 * Reads a text file of START/END blocks line by line and prints, for each component, the attribute
 * values found in its tables. start feeds each trimmed line to one Analyzer, which keeps the block
 * last started and the current component, group, attribute and table. On the matching END line it
 * attaches each block to its parent. After reading, printReport joins the two kinds of data: a
 * group is matched by name to a table of the same component, and each attribute's ID picks one
 * element of that table's value row.
 */
package com.wn.rdbd.dmi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class MifReader {
    
    public static final void main(final String[] args) {
        // args[0] is the path of the file to read; no other argument is used.
        start(args[0]);
    }
    
    private static void start(final String file) {
        final Analyzer analyzer = new Analyzer();
        
        // The reader is closed also when a line is rejected or reading fails.
        try (final BufferedReader br = new BufferedReader(new FileReader(file))) {
            
            String line;
            // fill analyzer with the lines of the file
            while ((line = br.readLine()) != null) {
                // Trimming lets indented lines match the exact keyword checks in addLine.
                analyzer.addLine(line.trim());
            }
        } catch (Exception ex) {
            // Any exception from addLine, such as one for an unexpected line, also lands here:
            // reading stops at that line and the report is still printed from the components
            // completed so far.
            ex.printStackTrace();
        }
        
        // analyze and output report
        analyzer.printReport();
    }
    
    
    /* Internal classes */
    
    private enum START_TAG {
        START_COMPONENT,
        START_GROUP,
        START_ATTRIBUTE,
        START_TABLE
    }
    
    
    /**
     * Keeps parse state between addLine calls, so lines must be fed in file order and printReport
     * called only once all of them are in.
     */
    private static class Analyzer {
        
        List<Component> components = new ArrayList<>();
        
        public void printReport() {
            for (Component c : components) {
                System.out.println("START COMPONENT");
                for (Group g : c.groups) {
                    // Only groups with a table whose name contains the group name are printed; a
                    // group without such a table is left out together with all its attributes.
                    Table t = c.getTableForName(g.name);
                    if (t != null) {
                        System.out.println("  START GROUP");
                        for (Attribute a : g.attributes) {
                            // The attribute's ID, for example 3, selects the third element of the
                            // table's value row; an empty or missing element skips the attribute.
                            String val = t.getAttributeValueById(a.id);
                            if (val != null && val.length() > 0) {
                                System.out.println("    ATTRIBUTE: " + a.name + " = " + val);
                            }
                        }
                        System.out.println("  END GROUP");
                    }
                }
                System.out.println("END COMPONENT");
            }
        }
        
        /**
         * Block most recently started; END lines leave it unchanged, so a NAME or ID line after
         * END ATTRIBUTE still goes to that attribute.
         */
        START_TAG lastStartTag = null;
        Component currentComponent = null;
        Group currentGroup = null;
        Attribute currentAttribute = null;
        Table currentTable = null;
        
        public void addLine(final String line) {
            
            // Blank lines, which are empty after the trim in start, are skipped.
            if (line.length() == 0) {
                return;
            }
            
            if (line.equals("START COMPONENT")) {
                lastStartTag = START_TAG.START_COMPONENT;
                currentComponent = new Component();
                return;
            }
            
            if (line.equals("END COMPONENT")) {
                // END lines only attach the current block to its parent and do not clear it; the
                // parent must already exist, since groups and tables go to the current component
                // and attributes to the current group.
                components.add(currentComponent);
                return;
            }
            
            if (line.equals("START GROUP")) {
                lastStartTag = START_TAG.START_GROUP;
                currentGroup = new Group();
                return;
            }
            
            if (line.equals("END GROUP")) {
                currentComponent.addGroup(currentGroup);
                return;
            }
            
            if (line.equals("START ATTRIBUTE")) {
                lastStartTag = START_TAG.START_ATTRIBUTE;
                currentAttribute = new Attribute();
                return;
            }
            
            if (line.equals("END ATTRIBUTE")) {
                currentGroup.addAttribute(currentAttribute);
                return;
            }
            
            if (line.equals("START TABLE")) {
                lastStartTag = START_TAG.START_TABLE;
                currentTable = new Table();
                return;
            }
            
            if (line.equals("END TABLE")) {
                currentComponent.addTable(currentTable);
                return;
            }
            
            // A NAME line belongs to whichever block was started last.
            if (line.startsWith("NAME =")) {
                switch (lastStartTag) {
                    case START_COMPONENT :
                        currentComponent.name = extractName(line);
                        break;
                    case START_GROUP :
                        currentGroup.name = extractName(line);
                        break;
                    case START_ATTRIBUTE :
                        currentAttribute.name = extractName(line);
                        break;
                    case START_TABLE :
                        currentTable.name = extractName(line);
                        break;
                    default:
                        throw new RuntimeException("unexpected line: " + line);
                }
                return;
            }
            
            // These keys are accepted but carry nothing the report needs.
            if (line.startsWith("DESCRIPTION =") || line.startsWith("CLASS =") || line.startsWith("KEY =") ||
                line.startsWith("ACCESS =") || line.startsWith("TYPE =")) {
                return; // nothing to do
            }
            
            // IDs are kept only for attributes and tables; an ID after a component or group start
            // is rejected.
            if (line.startsWith("ID =")) {
                switch (lastStartTag) {
                    case START_ATTRIBUTE :
                        currentAttribute.setId(extractId(line));
                        break;
                    case START_TABLE :
                        currentTable.setId(extractId(line));
                        break;
                    default:
                        throw new RuntimeException("unexpected line: " + line);
                }
                return;
            }
            
            if (line.startsWith("VALUE =")) {
                return; // nothing to do
            }
            
            // A line opening with a brace is a value row of the current table; a later row in the
            // same table replaces the values at the positions it fills.
            if (line.startsWith("{")) {
                currentTable.setValues(line);
                return;
            }
            
            // Any other non-empty line stops parsing with this exception, which start catches.
            throw new IllegalArgumentException("unexpected line: " + line);
        }
        
        
        private String extractName(final String line) {
            // example: NAME = "TRANSPORTPROT_06"
            return line.substring("NAME =".length()).trim().replaceAll("\"","");
        }
        
        private String extractId(final String line) {
            // Returns the text after the key, trimmed but not checked; it is parsed as a number
            // only when an attribute's value is looked up.
            return line.substring("ID =".length()).trim();
        }
        
    }
    
    
    private static class Component {
        List<Group> groups = new ArrayList<>();
        List<Table> tables = new ArrayList<>();
        String name = null;
        
        public void addGroup(final Group group) {
            groups.add(group);
        }
        
        public Table getTableForName(final String name) {
            for (Table t : tables) {
                // The first table whose name contains the group name wins, so the order of END
                // TABLE lines decides between several matches.
                if (t.name.contains(name)) {
                    return t;
                }
            }
            return null;
        }
        
        public void addTable(final Table table) {
            tables.add(table);
        }
    }
    
    
    private static class Group {
        List<Attribute> attributes = new ArrayList<>();
        
        public void addAttribute(final Attribute attribute) {
            attributes.add(attribute);
        }
        
        String name = null;
    }
    
    
    private static class Attribute {
        String name = null;
        String id;
        
        public void setId(final String id) {
            this.id = id;
        }
    }
    
    
    private static class Table {
        /**
         * Maps an element's position, counted from 1, to its text with the surrounding quotes
         * removed.
         */
        Map<Integer,String> values = new HashMap<>();
        String id;
        
        public void setId(final String id) {
            this.id = id;
        }
        
        public void setValues(final String line) {
            // example: { 0, 0, "Ring Indicator", "RING", 0, 0 }
            
            if (!line.trim().startsWith("{") || !line.trim().endsWith("}")) {
                // A line without both braces adds nothing.
                return;
            }
            
            // add each element to the hashmap from the beginning
            int i = 1;
            // Strips the braces. A quoted element ends at its closing '"', any other element at the
            // next comma followed by a space; keys are numbered from 1 in the order they appear.
            String tmp = line.trim().substring(1, line.trim().length() - 1);
            // For { 0, 0, "Ring Indicator", "RING", 0, 0 } the unquoted 0s split at ", ", and the
            // element that starts with a quote runs to the quote before ", ". The loop stores keys
            // 1 to 5 as 0, 0, Ring Indicator, RING, 0, and the final 0, with no comma after it, is
            // stored after the loop as key 6.
            while (tmp.startsWith("\"") ? tmp.indexOf("\", ", 1) >= 0 : tmp.indexOf(", ") >= 0) {
                // get next separated string inside of '{' and '}'
                int index = tmp.startsWith("\"") ? tmp.indexOf("\", ", 1) + 1 : tmp.indexOf(", ");
                values.put(i, extractValue(tmp.substring(0, index).trim()));
                // Skips the two-character separator; for a quoted element the index points just
                // past the closing quote, so the comma and space are dropped in the same way.
                tmp = tmp.substring(index + 2).trim();
                i++;
            }
            // add the last item before the '}' sign if any
            if (tmp.trim().length() > 0) {
                values.put(i, extractValue(tmp.trim()));
            }
        }
        
        private String extractValue(final String s) {
            //  string values '"' at the beginning and end should be removed
            if (s.trim().startsWith("\"") && s.trim().endsWith("\"")) {
                // Removes one quote from each end; quotes inside the value are kept.
                return s.trim().substring(1, s.trim().length() - 1);
            }
            return s;
        }
        
        String name = null;
        
        public String getAttributeValueById(final String id) {
            // The ID must parse as an integer. An ID with no matching column returns null, and the
            // report leaves that attribute out.
            return values.get(Integer.parseInt(id.trim()));
        }
    }
}
