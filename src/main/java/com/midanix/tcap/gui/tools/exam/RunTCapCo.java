/*
 * Reads an exam answer sheet, either an xlsx workbook or a semicolon-separated CSV, into
 * ExResultado objects, and runs an external program built from ExParams. Each reader sets a
 * result's defaults first: flags false, counts and grade zero, correction enabled. It then links
 * an ExTest, ExDni and ExNombre into an ExExamen. Answer letters A to E become indices 0 to 4
 * through setTest(1, question, index). The identification flag decides whether column two is a
 * name or an exam type, and in the CSV readers whether answers are read at all. Read failures are
 * rethrown as InfrastructureException.
 */
package com.midanix.tcap.gui.tools.exam;

import com.midanix.base.exception.InfrastructureException;
import com.midanix.base.tool.FileMisc;
import com.midanix.components.misc.Misc;
import com.midanix.tcap.gui.misc.ProcessHandler;
import com.midanix.tcap.gui.misc.TCapMisc;
import com.opencsv.CSVParser;
import com.opencsv.CSVParserBuilder;
import com.opencsv.CSVReader;
import com.opencsv.CSVReaderBuilder;
import com.zaxxer.nuprocess.NuProcess;
import com.zaxxer.nuprocess.NuProcessBuilder;

import java.io.FileInputStream;
import java.io.FileReader;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public class RunTCapCo {
	static {
		// Arrancado solo (main), aún no se sabe la carpeta personal (~/.tcap) de la que cuelga ExParams
		if (Misc.getHomeDir() == null) {
			// This block precedes the constant initializers below, and static initializers run in
			// source order, so the home folder is configured before ExParams values are first read
			// here.
			TCapMisc.configure(null);
		}
	}
	/**
	 * The xlsx reader builds image paths as the DNI plus ".jpg" under this folder, and the CSV
	 * readers use ".png".
	 */
	public static final String EXAM_COL = ExParams.EXAM_COLOR;
	public static final String LOG_FILE = Paths.get(ExParams.TCAP_HOME,"tcap_co.err").toString();
	// Número de preguntas y de respuestas posibles por pregunta
	public static final int NPREG = 140;
	public static final int NRESP = 5;

	// Obtiene un objeto ExResultado a partir de un fichero xlsx
	public static ExResultado getResultFromXlsx(
			final String filename, 
			final String examDir,
			final boolean identification) {

		ExResultado oResultado = new ExResultado();	
		oResultado.setDniModificado(false);
		oResultado.setNombreModificado(false);
		oResultado.setTotalAciertos(0);
		oResultado.setTotalBlancos(0);
		oResultado.setTotalFallos(0);
		oResultado.setNota(BigDecimal.ZERO);
		oResultado.setCorregir(true);
		oResultado.setCtotal(true);
		oResultado.setMultiTest(false);

		try(FileInputStream excelFile = new FileInputStream(filename)){
			XSSFWorkbook workbook = new XSSFWorkbook(excelFile);
			XSSFSheet datatypeSheet = workbook.getSheetAt(0);
			String strValue;
			int iValue, iRow=0, iCol;
			ExTest oExTst = new ExTest();
			oExTst.setPreguntas(0);
			oExTst.setRespuestas(0);						
			oExTst.setOk(true);
			ExDni oExDni = new ExDni();
			oExDni.setOk(true);
			ExNombre oExNom = new ExNombre();
			oExNom.setOk(true);
			ExExamen oExExa = new ExExamen();
			oExExa.setDni(oExDni);
			oExExa.setOk(true);
			oExExa.setNombre(oExNom);
			for (Row currentRow : datatypeSheet) {
				// The first row is a header, so data starts at iRow 2, which also maps to question
				// index 0.
				if (++iRow==1) continue;
				Iterator<Cell> cellIterator = currentRow.cellIterator();
				iCol = 0;
				// iCol counts the cells as the iterator returns them, starting at 1 for the first.
				while (cellIterator.hasNext()) {
					iCol ++;
					Cell currentCell = cellIterator.next();
					// Only string cells are read, so a DNI or answer stored as a number is
					// ignored.
					switch(currentCell.getCellType()){
						case BLANK:
						case BOOLEAN:
						case ERROR:
						case FORMULA:
						case NUMERIC:
							break;
						case STRING:
							strValue = currentCell.getStringCellValue();
							switch (iCol) {
								case 1:
									// DNI, name or type, and file name come only from the first
									// data row; later rows contribute only their answer cell.
									if (iRow==2) {
										oExDni.setDni(strValue);
										oResultado.setImagen(Paths.get(EXAM_COL,oExDni.getDni() + ".jpg").toString());
									}
									break;
								case 2:
									if (iRow==2) {
										if (identification) {
											oExNom.setNombre(strValue);
										} else {
											// A non-numeric type string makes Integer.valueOf
											// throw, which ends the read with an
											// InfrastructureException.
											oExExa.setTipo((strValue.length()==0? 0 : Integer.valueOf(strValue)));
										}
									}
									break;
								case 3:
									if (iRow==2) oResultado.setFileName(Paths.get(examDir, strValue).toString());
									break;
								case 4: // columna ignorada
									break;
								case 5:
									iValue = 0;
									// Any value other than the single letters A to E leaves the
									// question unset. For example, "C" on row 4 calls setTest(1,
									// 2, 2).
									if ("A".equals(strValue))	iValue = 1;
									else if ("B".equals(strValue)) iValue = 2;
									else if ("C".equals(strValue)) iValue = 3;
									else if ("D".equals(strValue)) iValue = 4;
									else if ("E".equals(strValue)) iValue = 5;
									if (iValue!=0) oExTst.setTest(1,iRow-2,iValue-1);
									break;
							}
							break;
					}
				}					

			}
			// iRow counts the header too, so a header plus 140 answer rows gives iRow 141 and 140
			// questions.
			oExTst.setPreguntas(iRow-1);
			oExExa.setTest(oExTst);
			oResultado.setExamen(oExExa);
			System.out.println("Lectura de fichero completada: " + filename);
			// Close WorkBook
			workbook.close();
		}
		catch(Exception e){throw new InfrastructureException(e);}	
		return oResultado;
	}	

	// Obtiene un objeto ExResultado a partir de un fichero csv
	public static ExResultado getResultFromCsv(
			final String filename, 
			final String examDir,
			final boolean identification) {

		ExResultado oResultado = new ExResultado();	
		oResultado.setDniModificado(false);
		oResultado.setNombreModificado(false);
		oResultado.setTotalAciertos(0);
		oResultado.setTotalBlancos(0);
		oResultado.setTotalFallos(0);
		oResultado.setNota(BigDecimal.ZERO);
		oResultado.setCorregir(true);
		oResultado.setCtotal(true);
		oResultado.setMultiTest(false);

		try{
			// Semicolon fields with the escape character disabled, so a backslash in a field is
			// kept as a normal character.
			CSVParser oCsvParser = new CSVParserBuilder()
					.withSeparator(';')
					.withEscapeChar(CSVParser.NULL_CHARACTER) //No escape
					.build();

			// Filas de cabecera -> 1
			CSVReader oCsvFile = new CSVReaderBuilder(
					new FileReader(filename, 
							Charset.forName(FileMisc.getFileEncoding(filename))))
					.withCSVParser(oCsvParser)
					.withSkipLines(1)
					.build();

			ExTest oExTst = new ExTest();
			oExTst.setPreguntas(0);
			oExTst.setRespuestas(0);						
			oExTst.setOk(true);
			ExDni oExDni = new ExDni();
			oExDni.setOk(true);
			ExNombre oExNom = new ExNombre();
			oExNom.setOk(true);
			ExExamen oExExa = new ExExamen();
			oExExa.setDni(oExDni);
			oExExa.setOk(true);
			oExExa.setNombre(oExNom);

			int iValue, iFila=0;
			// Every row overwrites the DNI, name or type, image and file name, so the values from
			// the last row are the ones kept.
			for(String[] aux : oCsvFile.readAll()){
				oExDni.setDni(aux[0]);
				oResultado.setImagen(Paths.get(EXAM_COL, oExDni.getDni() + ".png").toString());
				if (identification) {
					oExNom.setNombre(aux[1]);
				} else {
					// An empty type becomes 0. Non-numeric text makes Integer.valueOf throw, which
					// aborts the whole read.
					oExExa.setTipo((aux[1].length()==0? 0 : Integer.valueOf(aux[1])));
				}						
				oResultado.setFileName(Paths.get(examDir,aux[2]).toString());
				// aux[3] se ignora
				if (!identification) {
					iValue = 0;
					if ("A".equals(aux[4]))	iValue = 1;
					else if ("B".equals(aux[4])) iValue = 2;
					else if ("C".equals(aux[4])) iValue = 3;
					else if ("D".equals(aux[4])) iValue = 4;
					else if ("E".equals(aux[4])) iValue = 5;
					// iFila is the 0-based question index. A row with a blank or unknown answer
					// still counts as a question.
					if (iValue!=0) oExTst.setTest(1, iFila, iValue-1);
				}
				++ iFila;
			}
			oExTst.setPreguntas(iFila);
			oExExa.setTest(oExTst);
			oResultado.setExamen(oExExa);

			oCsvFile.close();
			System.out.println("Lectura de fichero completada: " + filename);
		}
		catch(Exception e){throw new InfrastructureException(e);}	
		return oResultado;
	}	

	// Obtiene una lista de objetos ExResultado a partir de un fichero csv
	public static List<ExResultado> getResultFrom1Csv(
			final String filename, 
			final String examDir,
			final boolean identification) {
		// These hold the result currently being filled and are replaced each time a new exam
		// starts.
		ExResultado oResultado = null;
		ExTest oExTst = null;
		ExDni oExDni = null;
		ExNombre oExNom = null;
		ExExamen oExExa = null;
		List<ExResultado> results = new ArrayList<>();

		try{
			CSVParser oCsvParser = new CSVParserBuilder()
					.withSeparator(';')
					.withEscapeChar(CSVParser.NULL_CHARACTER) //No escape
					.build();

			// Filas de cabecera -> 1
			CSVReader oCsvFile = new CSVReaderBuilder(
					new FileReader(filename, 
							Charset.forName(FileMisc.getFileEncoding(filename))))
					.withCSVParser(oCsvParser)
					.withSkipLines(1)
					.build();

			int iFila = 0;
			boolean isNextId = true;
			for(String[] aux : oCsvFile.readAll()){
				// Rows are grouped by the file name in column three, compared with the file-name
				// part of the stored path. A change closes the previous result, so rows for one
				// exam must be consecutive or they split into several results.
				if (oResultado != null && !aux[2].equals(Paths.get(oResultado.getFileName()).getFileName().toString())) {
					doEndCsv(oExTst, oExExa, oResultado, results, iFila);
					isNextId = true;
				}
				if (isNextId) {
					// A new result is built only on the first row of a group; that row supplies
					// the DNI, name or type, and file name.
					oResultado = new ExResultado();	
					oResultado.setDniModificado(false);
					oResultado.setNombreModificado(false);
					oResultado.setTotalAciertos(0);
					oResultado.setTotalBlancos(0);
					oResultado.setTotalFallos(0);
					oResultado.setNota(BigDecimal.ZERO);
					oResultado.setCorregir(true);
					oResultado.setCtotal(true);
					oResultado.setMultiTest(false);

					oExTst = new ExTest();
					oExTst.setPreguntas(0);
					oExTst.setRespuestas(0);						
					oExTst.setOk(true);
					oExDni = new ExDni();
					oExDni.setOk(true);
					oExNom = new ExNombre();
					oExNom.setOk(true);
					oExExa = new ExExamen();
					oExExa.setDni(oExDni);
					oExExa.setOk(true);
					oExExa.setNombre(oExNom);

					iFila = 0;
					isNextId = false;

					oExDni.setDni(aux[0]);
					oResultado.setImagen(Paths.get(EXAM_COL, oExDni.getDni() + ".png").toString());
					if (identification) {
						oExNom.setNombre(aux[1]);
					} else {
						oExExa.setTipo((aux[1].length()==0? 0 : Integer.valueOf(aux[1])));
					}						
					oResultado.setFileName(Paths.get(examDir, aux[2]).toString());
				}
				// aux[3] se ignora
				if (!identification) {
					int iValue;
					// A cell may hold several letters. Each recognised letter calls setTest for
					// the same question iFila. For example, "AC" sets indices 0 and 2 on one
					// question.
					for (char cResp: aux[4].toCharArray()) {
						iValue = 0;
						if ('A' == cResp)	iValue = 1;
						else if ('B' == cResp) iValue = 2;
						else if ('C' == cResp) iValue = 3;
						else if ('D' == cResp) iValue = 4;
						else if ('E' == cResp) iValue = 5;
						if ((iValue!=0) && (oExTst != null)) oExTst.setTest(1, iFila, iValue-1);
					}
				}
				++ iFila;
			}
			// La cabecera también cuenta como línea leída
			if (oCsvFile.getLinesRead()>0 && oResultado != null) {
				doEndCsv(oExTst, oExExa, oResultado, results, iFila);
			}
			oCsvFile.close();
			System.out.println("Lectura de fichero completada: " + filename);
		}
		catch(Exception e){throw new InfrastructureException(e);}	
		return results;
	}

	/**
	 * Closes one exam: the question count is the number of rows in its group, and the result is
	 * appended to the list.
	 */
	private static void doEndCsv(ExTest oExTst, ExExamen oExExa, ExResultado oResultado, List<ExResultado> results, 	int iFila) {
		oExTst.setPreguntas(iFila);
		oExExa.setTest(oExTst);
		oResultado.setExamen(oExExa);
		results.add(oResultado);
	}

	/**
	 * Runs the command list built by ExParams and returns the exit code as a string.
	 */
	public String run(final ExParams param) {
		return execProgram(param.getParamsList());
	}
	
	public String execProgram(final List<String> lista) {
		final boolean DEBUG = false;
		// Calls on the same instance are serialised, so only one external process runs per
		// RunTCapCo at a time.
		synchronized (this) {
			int retorno;
			try {
				NuProcessBuilder pb = new NuProcessBuilder(lista);
				// ProcessHandler receives the process's events.
				pb.setProcessListener(new ProcessHandler());
				NuProcess process = pb.start();
				// With NuProcess, a timeout of zero makes waitFor block until the process ends, so
				// this thread waits as long as the program runs.
				retorno = process.waitFor(0, TimeUnit.SECONDS);
			} catch (Exception e) {
				// Failures to start or wait are rethrown unchecked.
				throw new InfrastructureException(e);
			}
			return String.valueOf(retorno);
		}
	}	

	public static void main(final String[] args) {
		// Standalone entry point that runs with default ExParams and prints the exit code.
		String res = new RunTCapCo().run(new ExParams());
		System.out.println(res);
	}
}
