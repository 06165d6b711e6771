/*
 * Reads named values from a plain text file of lines such as port=8080. Each lookup reopens the
 * file, scans it from the top, and closes both readers before returning or throwing, so no reader
 * stays open between calls.
 */
package app.gateway;

import app.gateway.GatewayErrors.GatewayException;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

public class ParameterFile {
 
 private String fileName;
 
 private FileReader fileReader;
 private BufferedReader bufferedReader;
 
 public ParameterFile(String name){
  fileName=new String(name);
 }
 
 private void closeQuietly(){
  try{
   if(bufferedReader!=null){
    bufferedReader.close();
   }
  }catch(IOException ex){} //ignore
  
  try{
   if(fileReader!=null){
       fileReader.close();
   }
  }catch(IOException ex){} //ignore
 }
 
 /**
  * A value that is not a valid integer makes parseInt throw NumberFormatException here; that
  * exception is not turned into a GatewayException.
  */
 public int getInt(String name) throws GatewayException{
  return Integer.parseInt(readValue(name));
 }
 
 private String readValue(String name)throws GatewayException{
  String lineRead,result;
  int i=-1;
  try{
   fileReader = new FileReader(fileName);
   bufferedReader = new BufferedReader(fileReader);
   // Scanning stops at the first empty line, so a parameter written after a blank line is reported
   // as not found.
   do{
    lineRead=bufferedReader.readLine();
    if(lineRead==null) break;
    // The name must start the line and be followed by a non-letter, non-digit character; for name
    // port, the line portal=1 is skipped, and port=8080 gives 8080 because one separator character
    // is dropped.
    if((i=lineRead.indexOf(name))==0 && lineRead.length()>name.length()
       && !Character.isLetterOrDigit(lineRead.charAt(name.length()))){
     result=lineRead.substring(i+name.length()+1);
      closeQuietly();
      return result;
     }
    }while(!(lineRead.equals("")));
  }catch(Exception e){
   closeQuietly();
   throw new GatewayException("Parameter file not found or read error");
  }
   result=new String("parameter ");
   result=result.concat(name);
   result=result.concat(" not found.");
   closeQuietly();
   throw new GatewayException(result);

 }
 
 public String getString(String name)throws GatewayException{
  return readValue(name);
 }
}
