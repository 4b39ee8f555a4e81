/*
 * Rewrites the Java launch lines of a script so that their options match a list of requested
 * changes. update reads every line in the platform default charset and splits it into tokens with
 * translateCommandLine. It picks lines whose program, or the word after start, ends in java or
 * javaw (with or without .exe) and that contain the start class as a whole token. Each
 * BatchFileParameter added through addParameter is applied in order by updateParam, toLine joins
 * the tokens again, and the file is written back only when some line changed.
 */
package sk.renbelix.upgrader.utility;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class BatchFile {
	
	private File batchFile;
	private String startClass;
	
	private List<BatchFileParameter> params = new ArrayList<BatchFileParameter>();

	public BatchFile(File batchFile, String startClass) {
		super();
		this.batchFile = batchFile;
		this.startClass = startClass;
	}

	public void addParameter(BatchFileParameter param) {
		this.params.add(param);
	}

	public void update() throws IOException, Exception {
		Path filePath = batchFile.toPath();
		Charset charset = Charset.defaultCharset();

		List<String> lines = Files.readAllLines(filePath, charset);
		boolean batchUpdated = false;
		
		for(int i=0; i<lines.size(); i++) {
			String line = lines.get(i);
			List<String> cmdLineParam;
			try {
				cmdLineParam = translateCommandLine(line);
			} catch (RuntimeException e) {
				// a line that does not name the start class is never rewritten, so its quotes don't matter
				if (line.contains(startClass)) {
					throw e;
				}
				continue;
			}
			
			// Each parsed line and its numbered tokens are printed to standard output.
			System.out.println("=================");
			System.out.println(line);
			for (int j = 0; j < cmdLineParam.size(); j++) {
				System.out.println(j+" "+cmdLineParam.get(j));
			}

			if(cmdLineParam.size() > 0) {
				// Lowercasing lets endsWith accept JAVA.EXE as well as full paths such as
				// C:\jdk\bin\javaw.exe.
				String exe = cmdLineParam.get(0).toLowerCase();
				
				// check for "start" first
				if(exe.equalsIgnoreCase("start") && cmdLineParam.size() > 1) {
					exe = cmdLineParam.get(1).toLowerCase();
				}
				
				// java or javaw.exe
				if( (exe.endsWith("java") || exe.endsWith("java.exe") || exe.endsWith("javaw") || exe.endsWith("javaw.exe") ) && containParam(cmdLineParam, startClass) ) {
					updateParams(cmdLineParam, params);
					lines.set(i, toLine(cmdLineParam));
					
					batchUpdated = true;
				}
				
			}
		}
		
		if(batchUpdated) {
			Files.write(filePath, lines, charset);
		}
	}
	
	/**
	 * Quotes each token so that translateCommandLine would read it back as a single token. A token
	 * with a double quote is wrapped in single quotes, and one with a single quote or a space is
	 * wrapped in double quotes, so C:\Program Files\x becomes "C:\Program Files\x". A token
	 * holding both kinds of quote raises an Exception. Every token, the last one included, is
	 * followed by a space.
	 */
	private String toLine(List<String> cmdLineParam) throws Exception {
		
		StringBuilder sb = new StringBuilder();
		for (String param : cmdLineParam) {
			
			// problem, parameter contains both single and double apostrophes 
			if(param.contains("'") && param.contains("\"")) {
				throw new Exception("bad command line parameter");
			}			
			else if(param.contains("\"")) {
				sb.append("'");
				sb.append(param);
				sb.append("'");
			}			
			else if(param.contains("'")) {
				sb.append("\"");
				sb.append(param);
				sb.append("\"");
			}
			
			else if(param.contains(" ")) {
				sb.append("\"");
				sb.append(param);
				sb.append("\"");
			}
			
			else {
				sb.append(param);
			}
			sb.append(" ");
		}
	
		return sb.toString();
	}

	private void updateParams(List<String> cmdLineParam, List<BatchFileParameter> params) {
		for (BatchFileParameter parameter : params) {
			
			// update paramter
			updateParam(cmdLineParam, parameter);
		}
		
	}

	/**
	 * Scans all tokens, so every occurrence of the name is acted on. The parameter is appended
	 * only when nothing matched and the action is ADD or ADD_NOEXIST, so ADD_NOEXIST leaves an
	 * existing value unchanged. With ignoreCase, both sides are lowercased only for the
	 * comparison.
	 */
	private void updateParam(List<String> cmdLineParam, BatchFileParameter parameter) {
		
		boolean exist = false;
		for (int i = 0; i < cmdLineParam.size(); i++) {
			String param = cmdLineParam.get(i);
			String pName = parameter.getName();
			
			if(parameter.isIgnoreCase()) {
				param = param.toLowerCase();
				pName = pName.toLowerCase();
			}
			
			switch(parameter.getType()) {
				
				case SINGLE : {
					if(param.equals(pName)) {
						exist = true;
						
						switch(parameter.getAction()) {
							// remove single
							case REMOVE: {
								// remove single param
								cmdLineParam.remove(i);
								// get back
								i--;
								break;
							}
							
							default: {
								break;
							}
						}
					}
					

					break;
				}
				
				case PAIRED : {
					
					if(param.equals(pName)) {
						exist = true;
						
						switch(parameter.getAction()) {
							
							case ADD: {
								// Moves onto the value slot. The token after the name is replaced,
								// or the value is appended when the name was the last token on the
								// line.
								i++;
								if(i < cmdLineParam.size()) {
									cmdLineParam.set(i, parameter.getValue());
								}
								else {
									cmdLineParam.add(parameter.getValue());
								}
								
								break;
							}
							
							case REMOVE: {
								// remove parameter
								cmdLineParam.remove(i);

								// remove value
								if(i<cmdLineParam.size()) {
									cmdLineParam.remove(i);
								}
								
								// get back
								i--;
								break;
							}
							
							default: {
								break;
							}
						}
						
					}
					

					break;
				}
				
				case PAIRED_COLON : {
					
					// Matches by prefix, so the name -javaagent also matches -javaagent:old.jar,
					// and ADD replaces that whole token with the name, a colon and the new value.
					// The name written keeps its original case even when ignoreCase is set.
					if(param.startsWith(pName)) {
						exist = true;
						
						switch(parameter.getAction()) {
							
							case ADD: {
								// name and value share one token
								cmdLineParam.set(i, parameter.getName()+":"+parameter.getValue());
	
								break;
							}
							
							case REMOVE: {
								// remove parameter together with its value
								cmdLineParam.remove(i);
								
								// get back
								i--;
								break;
							}
							
							default: {
								break;
							}
						}
						
					}
					

					break;
				}
				
			}
			
		}
		
		/** add new if does not exist */
		if(!exist && (parameter.getAction() == BatchFileParameter.ParameterAction.ADD_NOEXIST || parameter.getAction() == BatchFileParameter.ParameterAction.ADD)) {
			switch(parameter.getType()) {
			
				case SINGLE : {
					cmdLineParam.add(parameter.getName());
					break;
				}
				
				case PAIRED : {
					cmdLineParam.add(parameter.getName());
					cmdLineParam.add(parameter.getValue());
					break;
				}
				
				case PAIRED_COLON : {
					cmdLineParam.add(parameter.getName()+":"+parameter.getValue());
					break;
				}
			}
		}
	}

	/**
	 * The comparison is exact and case-sensitive, so a token such as -Dstart=Main does not count
	 * as naming the class Main.
	 */
	private boolean containParam(List<String> cmdLineParam, String startClass) {
		
		for (int i = 0; i < cmdLineParam.size(); i++) {
			String param = cmdLineParam.get(i);
		
			if(param.equals(startClass)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Splits on spaces only and honours single and double quotes, dropping the quote characters.
	 * Quoted and unquoted text that touch are joined, so -Dx="a b" yields the single token -Dx=a
	 * b, and runs of spaces produce no empty tokens.
	 */
	private List<String> translateCommandLine(String line) {

		// Null or empty input yields no tokens, and update then skips the line.
		if (line == null || line.length() == 0)
			return new ArrayList<String>();

		final int normal = 0;
		final int inQuote = 1;
		final int inDoubleQuote = 2;
		int state = normal;
		StringTokenizer tok = new StringTokenizer(line, "\"' ", true);
		ArrayList<String> result = new ArrayList<String>();
		StringBuilder current = new StringBuilder();
		boolean lastTokenHasBeenQuoted = false;

		while (tok.hasMoreTokens()) {
			String nextTok = tok.nextToken();
			switch (state) {
			case inQuote:
				if ("'".equals(nextTok)) {
					lastTokenHasBeenQuoted = true;
					state = normal;
				} else
					current.append(nextTok);
				break;
			case inDoubleQuote:
				if ("\"".equals(nextTok)) {
					lastTokenHasBeenQuoted = true;
					state = normal;
				} else
					current.append(nextTok);
				break;
			default:
				if ("'".equals(nextTok))
					state = inQuote;
				else if ("\"".equals(nextTok))
					state = inDoubleQuote;
				else if (" ".equals(nextTok)) {
					// lastTokenHasBeenQuoted keeps an empty quoted argument such as "" as an empty
					// token instead of dropping it.
					if (lastTokenHasBeenQuoted || current.length() != 0) {
						result.add(current.toString());
						current = new StringBuilder();
					}
				} else
					current.append(nextTok);
				lastTokenHasBeenQuoted = false;
				break;
			}
		}

		if (lastTokenHasBeenQuoted || current.length() != 0)
			result.add(current.toString());

		// An unclosed quote makes the line unparseable; update() stops on it only when the line
		// names the start class.
		if (state == inQuote || state == inDoubleQuote)
			throw new RuntimeException("unbalanced quotes in " + line);

		return result;
	}
	
	
}
