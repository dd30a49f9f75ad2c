package com.midanix.tcap.gui.tools;

import com.opencsv.CSVReader;
import com.opencsv.bean.ColumnPositionMappingStrategy;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses CSV lines into PreguntaImporter beans
 * 
 */
public class PreguntaCsvToBean {

    private final CSVReader csvReader;
    private ColumnPositionMappingStrategy<PreguntaImporter> mapper;

    /**
     * @param csvReader
     *            reader of the CSV input
     */
    public PreguntaCsvToBean(final CSVReader csvReader) {
        this.csvReader = csvReader;
    }

    /**
     * Parses incoming CSV entries into Beans.
     *
     * @param mapper
     *            column mapping used to populate the beans
     * @return List of the imported objects.
     * @throws RuntimeException
     *             If the CSV input cannot be read or parsed.
     */
    public List<PreguntaImporter> parse(final ColumnPositionMappingStrategy<PreguntaImporter> mapper) {
        this.mapper = mapper;
        try {
            final List<PreguntaImporter> list = new ArrayList<>();
            String[] line;

            // Reads every row, including any header row; each row becomes one bean.
            while ((line = csvReader.readNext()) != null) {
                for (int i = 0; i < line.length; i++) {
                    line[i] = line[i].replace('\t', ' ').replace('\n', ' ').replace('\r', ' ')
                            .replaceAll("\\u00a0", "  ").trim(); // $NON-NLS-1$ // $NON-NLS-2$
                }

                final PreguntaImporter obj = processLine(line);
                list.add(obj);
            }

            return list;
        } catch (final Exception e) {
            // Any read or mapping error is wrapped unchecked, and the beans parsed so far are
            // discarded.
            throw new RuntimeException(e);
        }
    }

    /**
     * Populates a new bean from a line
     *
     * @param line
     *            the line to parse
     * @return the populated bean
     * @throws Exception
     *             on parsing error
     */
    protected PreguntaImporter processLine(final String... line) throws Exception {
        // Requires parse to have set mapper first.
        final PreguntaImporter bean = mapper.populateNewBean(line);

        for (int i = 0; i < line.length; i++) {
            final String name = mapper.getColumnName(i);

            // The column named "respuesta" or "answer", in any case, is copied again from the
            // cleaned cell after the mapper fills the bean.
            if (name != null && ("respuesta".equals(name.toLowerCase()) || "answer".equals(name.toLowerCase()))) { // $NON-NLS-1$
                bean.setRespuesta(line[i]);
            }
        }

        return bean;
    }
}
